/*
 * Checks what the app's start does by running Application.onCreate again after putting Settings
 * and the panel server into a chosen state. The start works on IO coroutines, so each test polls
 * with waitUntil rather than asserting at once. The tests cover endpoint resolution, invite code
 * and device id; a new install's registration and the dashboard's nodes; and logout or no logout
 * after the online-device check. The panel server lives for the whole run, so @After resets the
 * switches that tests change.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.AutoAccount
import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.ui.main.DashboardFragment
import io.nekohasekai.sfa.utils.ApiEndpointManager
import io.nekohasekai.sfa.utils.AuthService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, driven by running Application.onCreate again once Settings holds what a
 * relaunch would find (Robolectric has already run it once for the test, before anything was set).
 */
@RunWith(RobolectricTestRunner::class)
class ApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as Application
    /**
     * Panel.use() also points Settings.apiBaseUrl at the server each time the test class is
     * instantiated.
     */
    private val panel = Panel.use()

    @Before
    fun settle() = settleMainLooper()

    @After
    fun resetPanel() {
        // These switches stay on the shared server, so they are put back to plain answers for the
        // next test.
        panel.setDeviceLimitExceeded(false)
        panel.answerHtml(0)
        panel.setPendingInvite(AuthService.webViewUserAgent, "")
    }

    /** Registers an account on the panel, which leaves it logged in in Settings. */
    private fun register(): ManualAccount = runBlocking {
        // nanoTime keeps every email new, so repeated registrations in one run never meet an
        // existing account.
        val email = "u${System.nanoTime()}@example.com"
        AuthService.sendEmailVerify(email).getOrThrow()
        // The verification code is read back from the panel for this email; !! fails the test if
        // none was sent.
        AuthService.register(email, "secret1", "secret1", "", panel.emailCode(email)!!).getOrThrow()
        Settings.manualAccount.also { assertTrue(it.userLoggedIn) }
    }

    @Test
    fun theStartResolvesTheEndpointFetchesTheInviteCodeAndKeepsTheDeviceId() {
        // Clearing the resolved endpoint and the device id makes this start behave like a first
        // one: it must resolve the base URL and create an id.
        ApiEndpointManager.invalidate()
        Settings.deviceId = ""
        panel.setPendingInvite(AuthService.webViewUserAgent, "INV1")
        app.onCreate()
        waitUntil(20_000) {
            Settings.inviteCode == "INV1" && Settings.deviceId.isNotEmpty() && ApiEndpointManager.getBaseUrl() == Panel.url
        }
        val deviceId = Settings.deviceId

        // A second start with a new invite must refresh the invite code and reuse the same device
        // id.
        panel.setPendingInvite(AuthService.webViewUserAgent, "INV2")
        app.onCreate()
        waitUntil(20_000) { Settings.inviteCode == "INV2" }
        assertEquals(deviceId, Settings.deviceId)
    }

    @Test
    fun aNewInstallRegistersItsDeviceAtTheStartAndHomeGetsTheSubscriptionsNodes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = (activity.supportFragmentManager.findFragmentById(R.id.container) as DashboardFragment).binding!!.dashboardWebView
        // These resets run after the activity's own start, so the next onCreate sees a new
        // install's state.
        Settings.manualAccount = ManualAccount()
        Settings.autoAccount = AutoAccount()
        Settings.selectedVpnNodeTag = ""
        Settings.selectedProfile = -1L
        // Dropping scripts recorded so far means the wait below can match only scripts run by this
        // start.
        ShadowRecordingWebView.scriptsOf(webView).clear()
        app.onCreate()
        // The subscription event asks the page for the subscription, which it fetches now that it has a token.
        waitUntil(20_000) {
            AuthService.currentUserToken.isNotEmpty() && ShadowRecordingWebView.scriptsOf(webView).any { it.contains("loadAndDisplaySubscribeInfo()") }
        }
        // The page's JavaScript bridge is called directly, as the page would call it.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as DashboardFragment.WebAppInterface
        assertTrue(bridge.hasToken())
        bridge.fetchNodesFromApi("onNodes")
        // The nodes come back through a script calling the callback named in the argument, so it
        // starts with "onNodes(".
        waitUntil(20_000) { shadowOf(webView).lastEvaluatedJavascript?.startsWith("onNodes(") == true }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("日本 01"))
        // The first node becomes the pick, whose profile Connect runs.
        bridge.setDefaultNodeIfNeeded()
        waitUntil(20_000) { runBlocking { ProfileManager.get(Settings.selectedProfile) }?.name == "API配置" }
    }

    @Test
    fun theStartLogsOutAnAccountOverTheDeviceLimit() {
        register()
        panel.setDeviceLimitExceeded(true)
        app.onCreate()
        // The logout is noticed by its toast. After it the account must equal a fresh
        // ManualAccount().
        waitUntil(20_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(ManualAccount(), Settings.manualAccount)
    }

    @Test
    fun theStartKeepsTheAccountWhenTheDeviceCheckFails() {
        val account = register()
        // Every answer of the panel's API is an error page for a while: the check can't be read.
        panel.answerHtml(10)
        panel.setDeviceLimitExceeded(true)
        app.onCreate()
        // The wait matches that exact message under the "Application" tag.
        waitUntil(20_000) { ShadowLog.getLogsForTag("Application").any { it.msg == "Online device check failed on startup" } }
        // The start does nothing after a failed check: a wrong logout would follow the log at once.
        Thread.sleep(500)
        assertEquals(account, Settings.manualAccount)
    }
}
