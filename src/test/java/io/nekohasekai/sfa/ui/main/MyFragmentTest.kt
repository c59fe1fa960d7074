/*
 * Tests the My tab's bridge end to end. Each test calls a bridge method and runs the main looper
 * until the app's HTTP request to the panel has answered. It then checks the scripts the fragment
 * ran in its WebView, the toasts it showed and what it stored in Settings. The panel object is
 * also queried directly for tokens, email codes and order states, and its device-limit flag is
 * reset after each test. start empties both accounts before the activity is built, so every test
 * begins logged out.
 */
package io.nekohasekai.sfa.ui.main

import android.content.Intent
import android.os.Looper
import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.ShadowRecordingWebView
import io.nekohasekai.sfa.database.AutoAccount
import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.utils.AuthService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import panelserver.PanelServer

/**
 * The My page, opened from the main window's My tab, through its bridge (what the pages call as
 * window.Android) against the panel stand-in: each call goes over HTTP to the stand-in and back
 * into the page.
 */
@RunWith(RobolectricTestRunner::class)
class MyFragmentTest {

    /**
     * A field initializer, so the panel is in use before start builds the activity; the returned
     * object is also queried for tokens, email codes and orders.
     */
    private val panel = Panel.use()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: MyFragment
    /**
     * Getters, because fragment is assigned only in start; each access reads the current
     * fragment's bridge and WebView.
     */
    private val bridge get() = fragment.bridge
    private val webView get() = fragment.binding.myWebView
    /**
     * The scripts recorded for the fragment's WebView; tests clear this list to watch only the
     * calls that follow.
     */
    private val scripts get() = ShadowRecordingWebView.scriptsOf(webView)

    @Before
    fun start() {
        // Runs the main-looper tasks already queued, so they come before the account reset below.
        settle()
        // Both accounts start empty, so no test begins with a token from an earlier one.
        Settings.manualAccount = ManualAccount()
        Settings.autoAccount = AutoAccount()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Selecting the tab puts MyFragment in the container; the cast throws if the container
        // holds another fragment.
        controller.get().binding.navView.selectedItemId = R.id.navigation_my
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.container) as MyFragment
        // The page shows the account once the refresh that the resume started is done.
        waitUntil("the resume's refresh") { ran("updateUserInfo(") }
    }

    @After
    fun stop() {
        // Reset here so the flag set by the device-limit test does not carry into the next test.
        panel.setDeviceLimitExceeded(false)
        controller.pause().stop().destroy()
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, while the app's requests go to the stand-in. */
    private fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline uses wall-clock time, because the answers come back over HTTP in real time
        // while idle() does not move the looper clock.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idles first, so callbacks posted by finished requests run before the condition is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // check throws IllegalStateException with the message, failing the test once the
            // timeout (10 s by default) has passed.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // The short sleep gives the request threads time between polls.
            Thread.sleep(10)
        }
    }

    /**
     * Matches by substring, so a call with arguments is found by its name and opening parenthesis,
     * e.g. "updateUserInfo(".
     */
    private fun ran(part: String) = scripts.any { part in it }

    /**
     * nanoTime makes the addresses in one run differ, so every registration uses a new email.
     */
    private fun newEmail() = "u${System.nanoTime()}@example.com"

    /** An account on the panel that is not logged in here. */
    private fun panelAccount(email: String, password: String) = runBlocking {
        // register needs the code the panel sent for this email, so the verify request comes
        // first; getOrThrow fails the test on an error result.
        AuthService.sendEmailVerify(email).getOrThrow()
        AuthService.register(email, password, password, "", panel.emailCode(email)!!).getOrThrow()
        // Cleared, so the account exists on the panel but nothing of it stays stored here.
        Settings.manualAccount = ManualAccount()
    }

    /** Logs in through the bridge and returns the account's token. */
    private fun loggedIn(): String {
        val email = newEmail()
        panelAccount(email, "secret1")
        bridge.login(JSONObject().put("email", email).put("password", "secret1").toString())
        // The token is read only after this toast, once Settings holds the new account.
        waitUntil("login") { ShadowToast.showedToast("登录成功！") }
        return Settings.manualAccount.userToken
    }

    /**
     * Takes started intents off the activity's queue and drops them until one has ACTION_VIEW;
     * returns null once the queue is empty.
     */
    private fun nextViewIntent(): Intent? {
        val shadow = shadowOf(controller.get())
        while (true) {
            val intent = shadow.nextStartedActivity ?: return null
            if (intent.action == Intent.ACTION_VIEW) return intent
        }
    }

    // ── Account ─────────────────────────────────────────────────────────────

    @Test
    fun loginStoresTheAccountAndRefreshesThePage() {
        val email = newEmail()
        panelAccount(email, "secret1")
        bridge.openLoginPage()
        settle()
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/my/login.html"))

        bridge.login(JSONObject().put("email", email).put("password", "secret1").toString())
        waitUntil("the login") { ShadowToast.showedToast("登录成功！") }
        val account = Settings.manualAccount
        assertEquals(email, account.email)
        assertTrue(account.userToken.isNotEmpty())
        assertEquals(panel.token(email), account.userToken)
        assertTrue(ran("setButtonLoading('loginSubmit', false)"))

        // The user data is fetched again and shown, and a second later the My page is loaded anew.
        waitUntil("the refreshed user data") { Settings.userUuid == account.userUuid }
        // scripts.last picks the newest updateUserInfo call, which must already carry the new
        // email and not the logged-out state from start.
        waitUntil("the page content") { ran("updateUserInfo(") && scripts.last { "updateUserInfo(" in it }.contains(email) }
        // Moves the looper clock 1.1 s, past the one-second delay before the My page loads again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/my/index.html"))
        // pageState is read after the reload, and manual is true for an account logged in by
        // email.
        val state = fragment.pageState()
        assertTrue(state.getBoolean("manual"))
        assertEquals(email, state.getString("email"))
    }

    @Test
    fun aWrongPasswordShowsTheErrorAndResetsTheButton() {
        val email = newEmail()
        panelAccount(email, "secret1")
        bridge.login(JSONObject().put("email", email).put("password", "wrong-password").toString())
        // Waits for any toast and then compares its text, so a different error fails showing that
        // text rather than timing out.
        waitUntil("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast())
        assertTrue(ran("setButtonLoading('loginSubmit', false)"))
        assertFalse(Settings.manualAccount.userLoggedIn)
    }

    @Test
    fun registerWithTheEmailCode() {
        val email = newEmail()
        bridge.sendEmailCode(email)
        // onSendCodeSuccess runs after the panel has accepted the request, so the panel can
        // already hand out the code.
        waitUntil("the code") { ran("onSendCodeSuccess()") }
        assertTrue(ShadowToast.showedToast("验证码已发送"))
        val code = panel.emailCode(email)
        assertNotNull(code)

        bridge.register(
            JSONObject().put("email", email).put("password", "secret1").put("confirmPassword", "secret1")
                .put("inviteCode", "").put("verificationCode", code).toString()
        )
        // The toast comes from the bridge's own register call; unlike panelAccount, nothing clears
        // the stored account afterwards.
        waitUntil("the account") { ShadowToast.showedToast("注册成功！") }
        assertEquals(email, Settings.manualAccount.email)
        assertEquals(panel.token(email), Settings.manualAccount.userToken)
        assertTrue(ran("setButtonLoading('registerSubmit', false)"))
    }

    @Test
    fun aWrongEmailCodeIsReportedAndNothingIsStored() {
        val email = newEmail()
        bridge.sendEmailCode(email)
        waitUntil("the code") { ran("onSendCodeSuccess()") }
        // The verification code is not the one the panel sent, and inviteCode is left out of the
        // JSON.
        bridge.register(
            JSONObject().put("email", email).put("password", "secret1").put("confirmPassword", "secret1")
                .put("verificationCode", "000000x").toString()
        )
        waitUntil("the error") { ShadowToast.showedToast("邮箱验证码错误") }
        assertTrue(ran("setButtonLoading('registerSubmit', false)"))
        assertFalse(Settings.manualAccount.userLoggedIn)
    }

    @Test
    fun theDeviceLimitCheckLogsOutAndClearsTheAccounts() {
        loggedIn()
        // An anonymous account is added as well, so the check can be seen to clear both accounts.
        runBlocking { AuthService.autoRegister().getOrThrow() }
        assertTrue(Settings.autoAccount.userToken.isNotEmpty())
        panel.setDeviceLimitExceeded(true)

        // The check runs whenever the page comes back.
        controller.pause().resume()
        waitUntil("the forced logout") { ShadowToast.showedToast("你的账号已经被封控请联系客服") }
        // Being equal to freshly built accounts means every stored field was reset.
        assertEquals(ManualAccount(), Settings.manualAccount)
        assertEquals(AutoAccount(), Settings.autoAccount)
        // As after a login, the My page loads again one second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("/my/index.html"))
    }

    @Test
    fun logoutKeepsTheDevicesAnonymousAccount() {
        loggedIn()
        runBlocking { AuthService.autoRegister().getOrThrow() }
        val auto = Settings.autoAccount
        bridge.logout()
        // The looper is only drained here, so logout must take effect without waiting on the
        // panel.
        settle()
        assertEquals(ManualAccount(), Settings.manualAccount)
        assertEquals(auto, Settings.autoAccount)
        assertTrue(ShadowToast.showedToast("已退出登录"))
    }

    @Test
    fun withoutAnyAccountTheDeviceRegistersAnonymously() {
        // Both accounts are still empty from start, so this refresh has to get an anonymous
        // account before Settings.userUuid can be filled.
        fragment.refreshUserData()
        waitUntil("the anonymous account") { Settings.autoAccount.userToken.isNotEmpty() && Settings.userUuid.isNotEmpty() }
        assertEquals("anonymous", Settings.autoAccount.userType)
        assertEquals(Settings.autoAccount.userUuid, fragment.pageState().getString("uuid"))
    }

    // ── Plans, orders and payment ───────────────────────────────────────────

    @Test
    fun payingSavesTheOrderOpensThePayUrlAndTheCheckSaysUnpaid() {
        loggedIn()
        bridge.fetchPlans()
        waitUntil("the plans") { ran("onPlansFetched(") }
        // Cuts the plans JSON out of the page call, e.g. "onPlansFetched({...}, null)" gives
        // "{...}": the text after the opening parenthesis, up to the last ", null)".
        val plans = JSONObject(scripts.last { "onPlansFetched(" in it }.substringAfter("onPlansFetched(").substringBeforeLast(", null)"))
        assertEquals(3, plans.getJSONArray("data").length())

        // Checks the panel's coupon for plan 1; the answer passed to the page must carry value 20.
        bridge.checkCoupon(JSONObject().put("code", PanelServer.COUPON_CODE).put("planId", 1).toString())
        waitUntil("the coupon") { ran("onCouponChecked(") }
        assertTrue(scripts.last { "onCouponChecked(" in it }.contains("\"value\":20"))

        bridge.pay(
            JSONObject().put("planId", 1).put("period", "month_price").put("couponCode", PanelServer.COUPON_CODE)
                .put("method", "alipay").toString()
        )
        waitUntil("the pay URL") { ShadowToast.showedToast("正在打开支付页面...") }
        // currentTradeNo holds the saved order, which the panel keeps unpaid until markOrderPaid.
        val tradeNo = fragment.currentTradeNo
        assertTrue(tradeNo.isNotEmpty())
        assertEquals(PanelServer.STATUS_UNPAID, panel.orderStatus(tradeNo))
        // The pay URL is the panel's /pay/ path with the trade number, opened as a VIEW intent.
        assertEquals("${Panel.url}/pay/$tradeNo", nextViewIntent()?.dataString)
        assertTrue(ran("onOrderSaved(\"$tradeNo\")"))
        assertTrue(ran("showPaymentSuccessModal(tradeNo)"))

        // The same trade is checked twice: once unpaid, then again after the panel marks it paid.
        bridge.checkOrder(tradeNo)
        waitUntil("the check") { ShadowToast.showedToast("订单未支付") }

        panel.markOrderPaid(tradeNo)
        bridge.checkOrder(tradeNo)
        waitUntil("the paid check") { ShadowToast.showedToast("订单确认成功") }
    }

    @Test
    fun continuingAPaymentOpensThePayUrl() {
        val token = loggedIn()
        // Saved directly through AuthService for plan 2, monthly, with no coupon, so only
        // continuePayment goes through the bridge.
        val tradeNo = runBlocking { AuthService.saveOrder(token, 2, "month_price", "").getOrThrow().tradeNo!! }
        bridge.continuePayment(JSONObject().put("tradeNo", tradeNo).put("method", "wxpay").toString())
        waitUntil("the pay URL") { ShadowToast.showedToast("正在打开支付页面...") }
        assertEquals("${Panel.url}/pay/$tradeNo", nextViewIntent()?.dataString)
        assertEquals(tradeNo, fragment.currentTradeNo)
    }

    @Test
    fun anIntentLinkOfThePayPageOpensTheAppItNames() {
        val link = "intent://platformapi/startapp?saId=10000007#Intent;scheme=alipays;package=com.example.pay;end"
        // Returning true means the WebView does not load the link itself. The client turns the
        // intent: URL into a VIEW intent whose data uses the scheme named after #Intent, without
        // that part, and whose package is the one named there.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, link))
        val intent = nextViewIntent()!!
        assertEquals("alipays://platformapi/startapp?saId=10000007", intent.dataString)
        assertEquals("com.example.pay", intent.`package`)
    }

    @Test
    fun cancellingAnOrderRefreshesTheList() {
        val token = loggedIn()
        val tradeNo = runBlocking { AuthService.saveOrder(token, 1, "year_price", "").getOrThrow().tradeNo!! }
        bridge.cancelOrder(tradeNo)
        waitUntil("the cancel") { ShadowToast.showedToast("订单已取消") }
        assertEquals(PanelServer.STATUS_CANCELLED, panel.orderStatus(tradeNo))
        waitUntil("the order list") { ran("onOrdersFetched(") }
        // Cuts the list from the newest onOrdersFetched call, up to the first "); }" after it,
        // which ends the call inside its wrapper.
        val list = JSONArray(scripts.last { "onOrdersFetched(" in it }.substringAfter("onOrdersFetched(").substringBefore("); }"))
        // Index 0 is this order, the only one the new account has.
        val order = list.getJSONObject(0)
        assertEquals(tradeNo, order.getString("trade_no"))
        assertEquals(PanelServer.STATUS_CANCELLED, order.getInt("status"))
    }

    // ── Commission and tickets ──────────────────────────────────────────────

    @Test
    fun transferAndWithdrawReportDone() {
        val token = loggedIn()
        // Wallet 0 and commission 5000, in hundredths: the commission shows as 50.00, and after
        // moving 12.5 the wallet shows 12.50 and the commission 50.00 − 12.50 = 37.50.
        panel.setBalances(token, 0, 5000)

        bridge.transferToBalance("12.5")
        waitUntil("the transfer") { ran("onTransferActionDone()") }
        assertTrue(ShadowToast.showedToast("划转成功"))
        assertTrue(ran("window.clearTransferAmount()"))
        assertEquals("12.50", fragment.lastWalletBalance)
        assertEquals("37.50", fragment.lastCommissionBalance)

        bridge.withdrawCommission("支付宝", "me@example.com")
        waitUntil("the withdraw") { ran("onWithdrawActionDone()") }
        assertTrue(ShadowToast.showedToast("提现申请已提交"))
        assertTrue(ran("window.clearWithdrawForm()"))

        // The withdrawal shows up as a ticket that holds the account the money goes to.
        bridge.fetchTickets()
        waitUntil("the tickets") { ran("onTicketsFetched(") }
        val tickets = scripts.last { "onTicketsFetched(" in it }
        assertTrue(tickets.contains("佣金提现申请"))
        assertTrue(tickets.contains("me@example.com"))
    }

    @Test
    fun aTransferOverTheCommissionIsRefusedAndTheButtonComesBack() {
        loggedIn()
        // No balance was set for this account, so 10 is more than its commission;
        // onTransferActionDone still runs, which brings the button back.
        bridge.transferToBalance("10")
        waitUntil("the answer") { ran("onTransferActionDone()") }
        assertTrue(ShadowToast.showedToast("佣金余额不足"))
    }

    @Test
    fun promotionPageShowsInviteStatsLogsAndLeaderboard() {
        loggedIn()
        bridge.openPromotionPage()
        waitUntil("the promotion page") { shadowOf(webView).lastLoadedUrl.endsWith("/my/promotion.html") }
        // Opening the page stored the panel's invite commission rate in Settings.
        assertEquals("10", Settings.inviteCommissionRate)

        // The paging arguments go as a JSON string: page 1, 20 entries per page.
        bridge.fetchCommissionLogs("{\"pageNum\":1,\"pageSize\":20}")
        bridge.fetchLeaderboard()
        bridge.loadHomeConfig()
        // The three answers may reach the page in any order; the wait ends once all of them have.
        waitUntil("the page data") {
            ran("onCommissionLogsFetched(") && ran("onLeaderboardFetched(") && ran("window.onHomeConfigFetched(")
        }
        assertTrue(scripts.last { "onHomeConfigFetched(" in it }.contains("invite_page_content"))
        // telegramLink is built on the panel's address.
        assertEquals("${Panel.url}/page/telegram", bridge.telegramLink)
    }

    // ── Pages and the chat ──────────────────────────────────────────────────

    @Test
    fun aLoadedPageAsksForTheDataOfItsRoute() {
        // From now on each load of the WebView runs the page client's callbacks, as a real load does.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        // Each pair holds a bridge call that opens a page and the bridge call that page's script
        // must make once it has loaded.
        for ((open, call) in listOf<Pair<() -> Unit, String>>(
            { bridge.openOrderListPage() } to "window.Android.fetchOrders()",
            { bridge.openSubscriptionPage() } to "window.Android.fetchPlans()",
            { bridge.openTicketListPage() } to "window.Android.fetchTickets()",
            { bridge.openUserProfilePage() } to "window.Android.getUserInfo()",
        )) {
            // Cleared for each page, so a call made by the previous page cannot pass the check.
            scripts.clear()
            open()
            settle()
            // The expected call is also the failure message, which names the page that failed.
            assertTrue(call, ran(call))
        }
        // The login page asks for nothing; the My page shows the account.
        scripts.clear()
        bridge.openLoginPage()
        settle()
        assertFalse(ran("window.Android.fetch") || ran("window.Android.getUserInfo()") || ran("updateUserInfo("))
        bridge.navigateToMyPage()
        settle()
        assertTrue(ran("updateUserInfo("))
    }

    @Test
    fun everyPageIsAnAsset() {
        val assets = fragment.requireContext().assets
        for (page in listOf(
            MyFragment.PAGE_MY, MyFragment.PAGE_LOGIN, MyFragment.PAGE_USER_PROFILE, MyFragment.PAGE_SUBSCRIPTION,
            MyFragment.PAGE_ORDER_LIST, MyFragment.PAGE_TICKET_LIST, MyFragment.PAGE_TRANSFER, MyFragment.PAGE_PROMOTION,
        )) {
            // Each page name is a file in the my/ assets folder, and each page must include the
            // shared common.js.
            val html = assets.open("my/$page").bufferedReader().readText()
            assertTrue(page, html.contains("common.js"))
        }
    }

    @Test
    fun theChatButtonOpensTheCustomerServiceChat() {
        fragment.binding.fabCrispChat.performClick()
        val shadow = shadowOf(controller.get())
        var intent = shadow.nextStartedActivity
        // Skips any other activities started by the click until the chat activity's intent is
        // found.
        while (intent != null && intent.component?.className != CrispChatActivity::class.java.name) intent = shadow.nextStartedActivity
        assertEquals(CrispChatActivity::class.java.name, intent.component?.className)

        // Starts the chat activity from that intent, which must set its toolbar title and load
        // CHAT_URL.
        val chat = Robolectric.buildActivity(CrispChatActivity::class.java, intent).setup().get()
        assertEquals(chat.getString(R.string.title_crisp_chat), chat.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbar)?.title)
        assertEquals(CrispChatActivity.CHAT_URL, shadowOf(chat.webView).lastLoadedUrl)
    }
}
