/*
 * Tests AuthService against a local panel server under Robolectric: each test calls AuthService
 * methods and checks both the returned Result and what they wrote into Settings. Accounts come
 * from newAccount, which asks for an e-mail code, reads that code back from the panel and
 * registers with it. setUp takes the panel from Panel.use() and voids the home-config cache, and
 * tearDown clears the stored account so no login carries into the next test. Tests that change how
 * the panel answers put it back in a finally block.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthServiceTest {
    /**
     * Sent as both the password and its confirmation, so registration never fails on a mismatch.
     */
    private val password = "secret1"
    private lateinit var panel: panelserver.PanelServer

    /**
     * nanoTime makes each address new, so every test registers an account the panel has not seen
     * before.
     */
    private fun newEmail() = "u${System.nanoTime()}@test.example"

    /** Registers [email] through the e-mail-code flow; returns the stored token. */
    private suspend fun newAccount(email: String = newEmail()): String {
        // The code must be requested before register, because emailCode reads it back from the
        // panel; the !! fails the test if none was issued.
        AuthService.sendEmailVerify(email).getOrThrow()
        AuthService.register(email, password, password, "", panel.emailCode(email)!!).getOrThrow()
        // register stores the session in Settings.manualAccount, as registerWithTheEmailedCode
        // checks, so the token is read from there.
        return Settings.manualAccount.userToken
    }

    @Before
    fun setUp() {
        panel = Panel.use()
        // The home config is cached for 30 s in the object; each test asks the panel afresh.
        AuthService::class.java.getDeclaredField("homeConfigCacheTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun tearDown() {
        Settings.manualAccount = ManualAccount()
    }

    @Test
    fun registerWithTheEmailedCode() = runBlocking {
        val email = newEmail()
        assertTrue(AuthService.sendEmailVerify(email).isSuccess)
        val response = AuthService.register(email, password, password, "", panel.emailCode(email)!!).getOrThrow()
        assertEquals(response.userUuid, Settings.manualAccount.userUuid)
        assertEquals(panel.token(email), Settings.manualAccount.userToken)
        assertTrue(AuthService.isUserLoggedIn)
    }

    @Test
    fun loginTakesOnlyTheRightPassword() = runBlocking {
        val email = newEmail()
        newAccount(email)
        // Clearing the stored account makes the assertions below prove that login itself fills it
        // in again.
        Settings.manualAccount = ManualAccount()
        val wrong = AuthService.login(email, "wrong-password")
        // The failure message starts with the panel's code in brackets, in the "[code] message"
        // form that errorAnswerIsAFailureWithItsCode checks.
        assertTrue(wrong.exceptionOrNull()!!.message!!.startsWith("[1007]"))
        assertFalse(Settings.manualAccount.userLoggedIn)
        AuthService.login(email, password).getOrThrow()
        assertEquals(panel.token(email), Settings.manualAccount.userToken)
        assertEquals(email, Settings.manualAccount.email)
    }

    @Test
    fun orderIsPaidOnlyOnceThePanelMarksIt() = runBlocking {
        val token = newAccount()
        val tradeNo = AuthService.saveOrder(token, 1, "month_price", "").getOrThrow().tradeNo!!
        // The pay URL is the panel base URL plus "/pay/" plus the trade number, so trade "T1"
        // gives "<baseUrl>/pay/T1".
        assertEquals("${panel.baseUrl}/pay/$tradeNo", AuthService.checkout(token, tradeNo, "alipay").getOrThrow().payUrl)
        // Before the panel marks the order paid, checkOrder returns a failure rather than false.
        assertTrue(AuthService.checkOrder(token, tradeNo).isFailure)
        assertTrue(panel.markOrderPaid(tradeNo))
        assertEquals(true, AuthService.checkOrder(token, tradeNo).getOrNull())
    }

    @Test
    fun homeConfigStoresTheNavigationUrl() = runBlocking {
        // The old value is set first so the assertion proves fetchHomeConfig overwrote it.
        Settings.navigationUrl = "https://old.example"
        AuthService.fetchHomeConfig().getOrThrow()
        assertEquals("${panel.baseUrl}/page/navigation", Settings.navigationUrl)
    }

    @Test
    fun htmlAnswerDropsTheBaseUrl() = runBlocking {
        panel.answerHtml(3) // more than one: a start-up request of the app may take one
        try {
            assertEquals("network_unavailable", AuthService.fetchHomeConfig().exceptionOrNull()?.message)
            // Besides the failure, an HTML answer leaves the stored base URL empty.
            assertEquals("", ApiEndpointManager.getBaseUrl())
        } finally {
            // finally runs even when an assertion fails, so the panel stops answering HTML before
            // the next test.
            panel.answerHtml(0)
            Panel.use()
        }
    }

    @Test
    fun errorAnswerIsAFailureWithItsCode() = runBlocking {
        val token = newAccount()
        panel.failNext("/api/v1/user/info", 503, "维护中", code = "9001")
        // A failed request with a code gives a failure whose message reads "[code] message".
        assertEquals("[9001] 维护中", AuthService.getUserInfo(token).exceptionOrNull()?.message)
        // Without a code, the status alone makes it a failure.
        panel.failNext("/api/v1/user/info", 502, "网关错误", code = "")
        assertTrue(AuthService.getUserInfo(token).isFailure)
    }

    @Test
    fun onlineDeviceCountTellsWhenTheLimitIsPassed() = runBlocking {
        val token = newAccount()
        // Without the panel's flag the check succeeds with false, not a failure.
        assertEquals(false, AuthService.checkOnlineDeviceCount(token).getOrNull())
        panel.setDeviceLimitExceeded(true)
        try {
            assertEquals(true, AuthService.checkOnlineDeviceCount(token).getOrNull())
        } finally {
            // Reset in finally so the limit flag is off again even if the assertion above fails.
            panel.setDeviceLimitExceeded(false)
        }
    }
}
