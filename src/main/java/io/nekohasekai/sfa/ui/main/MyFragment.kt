package io.nekohasekai.sfa.ui.main

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.AutoAccount
import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.databinding.FragmentMyBinding
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.utils.AuthService
import io.nekohasekai.sfa.utils.WebSafeAreaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The My page: account, plans and payment, invites and commission, tickets. Its screens are the
 * pages under assets/my/, which call [MyPageBridge] as window.Android; the routes in their names
 * are what [SetupWebViewClient] reads after each load.
 */
class MyFragment : Fragment() {

    companion object {
        private const val TAG = "MyFragment"
        private const val PAGE_DIR = "file:///android_asset/my/"
        const val PAGE_MY = "index.html"
        const val PAGE_LOGIN = "login.html"
        const val PAGE_USER_PROFILE = "user_profile.html"
        const val PAGE_SUBSCRIPTION = "subscription.html"
        const val PAGE_ORDER_LIST = "order_list.html"
        const val PAGE_TICKET_LIST = "ticket_list.html"
        const val PAGE_TRANSFER = "transfer.html"
        const val PAGE_PROMOTION = "promotion.html"

        /** The chat button: the customer-service chat. */
        @JvmStatic
        fun openCrispChat(fragment: MyFragment, view: View) {
            CrispChatActivity.start(fragment.requireContext())
        }

        @JvmStatic
        fun refreshPageOnResume(fragment: MyFragment) = fragment.refreshUserData()

        /** Later passes pick up what background work (startup, another screen) wrote meanwhile. */
        @JvmStatic
        fun refreshPageOnResumeSecond(fragment: MyFragment) = fragment.updatePageContent(false)

        @JvmStatic
        fun refreshPageOnResumeThird(fragment: MyFragment) = fragment.updatePageContent(false)

        @JvmStatic
        fun refreshPageAfterForceLogout(fragment: MyFragment) = fragment.loadMyPage()

        @JvmStatic
        fun refreshPageAfterForceLogoutSecond(fragment: MyFragment) = fragment.updatePageContent(false)
    }

    lateinit var binding: FragmentMyBinding
        private set
    lateinit var bridge: MyPageBridge
        private set

    /** The trade number of the order being paid, for the "paid?" modal after checkout. */
    var currentTradeNo = ""
    var lastWalletBalance = "0.00"
    var lastCommissionBalance = "0.00"

    private var refreshJob: Job? = null
    private var backPressedCallback: OnBackPressedCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWebView()
        binding.fabCrispChat.setOnClickListener(ConfigurationClickListener(this, 1))
        // A connection counts as one more online device: check the limit whenever the VPN starts.
        (activity as? MainActivity)?.serviceStatus?.observe(viewLifecycleOwner, Observer { status ->
            if (status == Status.Started) checkDeviceLimit()
        })
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!goBackInPage()) {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }.also { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
        loadMyPage()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webView = binding.myWebView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = SetupWebViewClient(this)
        webView.webChromeClient = DashboardWebChromeClient()
        bridge = MyPageBridge(this)
        webView.addJavascriptInterface(bridge, "Android")
        WebSafeAreaManager.attachJavascriptBridge(webView, requireContext())
    }

    override fun onResume() {
        super.onResume()
        binding.myWebView.onResume()
        checkDeviceLimit()
        binding.root.post(MyFragmentRunnable(this, 1))
        val url = binding.myWebView.url.orEmpty()
        val route = listOf(PAGE_USER_PROFILE, PAGE_SUBSCRIPTION, PAGE_ORDER_LIST, PAGE_TICKET_LIST).indexOfFirst { url.endsWith(it) }
        if (route >= 0) binding.root.post(MyFragmentWebViewRunnable(binding.myWebView, route))
        binding.root.postDelayed(MyFragmentRunnable(this, 2), 1000)
        binding.root.postDelayed(MyFragmentRunnable(this, 3), 3000)
    }

    override fun onPause() {
        binding.myWebView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        refreshJob?.cancel()
        bridge.mainHandler.removeCallbacksAndMessages(null)
        backPressedCallback?.remove()
        backPressedCallback = null
        // No callback of the page reaches this fragment any more.
        binding.myWebView.webViewClient = WebViewClient()
        binding.myWebView.removeJavascriptInterface("Android")
        binding.myWebView.stopLoading()
        binding.myWebView.destroy()
        super.onDestroyView()
    }

    /** Logs out a manual account that is over its online-device limit. */
    private fun checkDeviceLimit() {
        val manualAccount = Settings.manualAccount
        if (!manualAccount.userLoggedIn || manualAccount.userToken.isEmpty()) return
        viewLifecycleOwner.lifecycleScope.launch { checkOnlineDeviceLimit(manualAccount, this@MyFragment) }
    }

    private fun hasView() = view != null && ::binding.isInitialized

    fun loadPage(page: String) {
        if (!hasView()) return
        binding.myWebView.loadUrl(PAGE_DIR + page)
    }

    fun loadMyPage() = loadPage(PAGE_MY)
    fun loadLoginPage() = loadPage(PAGE_LOGIN)
    fun loadPromotionPage() = loadPage(PAGE_PROMOTION)

    /** Back inside the pages: false when already on the My page (or nothing to go back to). */
    internal fun goBackInPage(): Boolean {
        if (!hasView()) return false
        val webView = binding.myWebView
        val url = webView.url.orEmpty()
        if (url.isEmpty() || url.endsWith(PAGE_MY)) return false
        if (webView.canGoBack()) webView.goBack() else loadMyPage()
        return true
    }

    /**
     * Fetches the account's data (registering this device anonymously first when it has no
     * account), then shows it. A newer call replaces one still running.
     */
    fun refreshUserData() {
        if (!hasView()) return
        refreshJob?.cancel()
        refreshJob = viewLifecycleOwner.lifecycleScope.launch {
            if (AuthService.currentUserToken.isEmpty()) {
                AuthService.autoRegister().onFailure { Log.e(TAG, "Auto-register failed", it) }
            }
            val token = AuthService.currentUserToken
            if (token.isNotEmpty()) {
                AuthService.getUserInfo(token).onSuccess {
                    lastWalletBalance = it.balance
                    lastCommissionBalance = it.commissionBalance
                }.onFailure { Log.e(TAG, "Get user info failed", it) }
                AuthService.fetchInviteStats(token).onFailure { Log.e(TAG, "Fetch invite stats failed", it) }
            }
            val manualAccount = Settings.manualAccount
            val manual = manualAccount.userLoggedIn && manualAccount.userUuid.isNotEmpty()
            Settings.userUuid = if (manual) manualAccount.userUuid else Settings.autoAccount.userUuid
            Settings.userLoggedIn = AuthService.isUserLoggedIn
            updatePageContent(false)
            updateTransferPageContent()
        }
    }

    /** The account as the pages show it. */
    fun pageState(loading: Boolean = false): JSONObject {
        val manualAccount = Settings.manualAccount
        val autoAccount = Settings.autoAccount
        val manual = manualAccount.userLoggedIn && manualAccount.userToken.isNotEmpty()
        return JSONObject()
            .put("loggedIn", AuthService.isUserLoggedIn)
            .put("manual", manual)
            .put("email", if (manual) manualAccount.email else "")
            .put("uuid", if (manual) manualAccount.userUuid else autoAccount.userUuid)
            .put("userType", if (manual) manualAccount.userType else autoAccount.userType)
            .put("balance", lastWalletBalance)
            .put("commissionBalance", lastCommissionBalance)
            .put("inviteCode", Settings.inviteCode)
            .put("invitedCount", Settings.invitedCount)
            .put("commissionRate", Settings.inviteCommissionRate)
            .put("loading", loading)
    }

    /** Shows the account on the page; with [showLoading] the page marks it loading while it is fetched again. */
    fun updatePageContent(showLoading: Boolean = false) {
        if (!hasView()) return
        binding.myWebView.evaluateJavascript(
            "if (typeof updateUserInfo === 'function') { updateUserInfo(${pageState(showLoading)}); }", null
        )
        if (showLoading) refreshUserData()
    }

    fun updateTransferPageContent() {
        if (!hasView()) return
        val balances = JSONObject().put("balance", lastWalletBalance).put("commissionBalance", lastCommissionBalance)
        binding.myWebView.evaluateJavascript(
            "if (typeof updateTransferPage === 'function') { updateTransferPage($balances); }", null
        )
    }

    /** Ends the session of an account that may not stay signed in: both accounts are cleared. */
    fun performForceLogout(message: String) {
        clearAccountData(clearAutoAccount = true)
        Toast.makeText(Application.application, message, Toast.LENGTH_LONG).show()
        if (!hasView()) return
        binding.root.post(MyFragmentRunnable(this, 4))
        binding.root.postDelayed(MyFragmentRunnable(this, 5), 1000)
    }

    internal fun clearAccountData(clearAutoAccount: Boolean) {
        // A refresh still under way would show (and store) the old account's data.
        refreshJob?.cancel()
        Settings.manualAccount = ManualAccount()
        if (clearAutoAccount) {
            Settings.autoAccount = AutoAccount()
            Settings.inviteCode = ""
            Settings.invitedCount = 0
            Settings.inviteCommissionRate = "0"
        }
        Settings.userUuid = if (clearAutoAccount) "" else Settings.autoAccount.userUuid
        Settings.userLoggedIn = AuthService.isUserLoggedIn
        lastWalletBalance = "0.00"
        lastCommissionBalance = "0.00"
        currentTradeNo = ""
    }

    /** The object the pages call as window.Android. */
    class MyPageBridge(val fragment: MyFragment) {
        val context: Context = fragment.requireContext()
        val mainHandler = Handler(Looper.getMainLooper())
        var telegramLink = ""
        var telegramBusinessLink = ""

        companion object {
            private const val TAG = "MyPageBridge"

            /** Runs [block] while the page's view lives. */
            private fun MyPageBridge.launch(block: suspend CoroutineScope.() -> Unit) {
                val owner = fragment.viewLifecycleOwnerLiveData.value ?: return
                owner.lifecycleScope.launch(block = block)
            }

            /** The token of the active account, or null after asking the user to log in. */
            private fun MyPageBridge.requireToken(): String? {
                val token = AuthService.currentUserToken
                if (token.isNotEmpty()) return token
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                fragment.loadLoginPage()
                return null
            }

            private fun json(value: String): JSONObject = try {
                JSONObject(value)
            } catch (e: Exception) {
                JSONObject()
            }

            private fun MyPageBridge.evaluate(script: String) {
                if (fragment.hasView()) fragment.binding.myWebView.evaluateJavascript(script, null)
            }

            private fun MyPageBridge.resetButton(id: String) =
                evaluate("if (typeof setButtonLoading === 'function') { setButtonLoading('$id', false); }")

            private fun MyPageBridge.startView(url: String, message: String?): Boolean {
                if (url.isBlank()) return false
                return try {
                    context.startActivity(externalIntent(url))
                    if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    true
                } catch (e: Exception) {
                    // No app for the link, or an intent:// link that does not parse.
                    Log.e(TAG, "No app opens $url", e)
                    Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
                    false
                }
            }

            // ── Account ────────────────────────────────────────────────────

            @JvmStatic
            fun invokeLogin(bridge: MyPageBridge, value: String) {
                val data = json(value)
                val email = data.optString("email").trim()
                val password = data.optString("password")
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(bridge.context, "请输入邮箱和密码", Toast.LENGTH_SHORT).show()
                    bridge.resetButton("loginSubmit")
                    return
                }
                bridge.launch { LoginTask(email, password, bridge).execute() }
            }

            @JvmStatic
            fun invokeRegister(bridge: MyPageBridge, value: String) {
                val data = json(value)
                val email = data.optString("email").trim()
                val password = data.optString("password")
                val confirmPassword = data.optString("confirmPassword", password)
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(bridge.context, "请输入邮箱和密码", Toast.LENGTH_SHORT).show()
                    bridge.resetButton("registerSubmit")
                    return
                }
                if (password != confirmPassword) {
                    Toast.makeText(bridge.context, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                    bridge.resetButton("registerSubmit")
                    return
                }
                bridge.launch {
                    runRegisterAccount(
                        bridge, email, password, confirmPassword,
                        data.optString("inviteCode").trim(), data.optString("verificationCode").trim(),
                    )
                }
            }

            @JvmStatic
            fun invokeSendEmailVerify(bridge: MyPageBridge, email: String) {
                if (email.isBlank()) {
                    Toast.makeText(bridge.context, "请输入邮箱", Toast.LENGTH_SHORT).show()
                    bridge.evaluate("if (typeof onSendCodeFail === 'function') { onSendCodeFail(${JSONObject.quote("请输入邮箱")}); }")
                    return
                }
                bridge.launch { runSendEmailVerify(bridge, email.trim()) }
            }

            @JvmStatic
            fun invokeLogout(bridge: MyPageBridge) {
                bridge.fragment.clearAccountData(clearAutoAccount = false)
                Toast.makeText(bridge.context, "已退出登录", Toast.LENGTH_SHORT).show()
                bridge.mainHandler.post(MyPageBridgeTask(bridge, 10))
                bridge.mainHandler.postDelayed(MyPageBridgeTask(bridge, 9), 1000)
            }

            @JvmStatic
            fun invokeLogoutRefresh(bridge: MyPageBridge) = bridge.fragment.loadMyPage()

            @JvmStatic
            fun invokeLogoutRefreshSecond(bridge: MyPageBridge) = bridge.fragment.refreshUserData()

            @JvmStatic
            fun invokeGetUserInfo(bridge: MyPageBridge) = bridge.fragment.refreshUserData()

            @JvmStatic
            fun invokeCopyAccountId(bridge: MyPageBridge) {
                val uuid = bridge.fragment.pageState().optString("uuid")
                if (uuid.isEmpty()) {
                    Toast.makeText(bridge.context, "暂无账号ID", Toast.LENGTH_SHORT).show()
                    return
                }
                Application.clipboard.setPrimaryClip(ClipData.newPlainText("account_id", uuid))
                Toast.makeText(bridge.context, "账号ID已复制", Toast.LENGTH_SHORT).show()
            }

            @JvmStatic
            fun invokeForgotPassword(bridge: MyPageBridge) {
                Toast.makeText(bridge.context, "请联系在线客服重置密码", Toast.LENGTH_LONG).show()
                CrispChatActivity.start(bridge.context)
            }

            // ── Plans, orders and payment ──────────────────────────────────

            @JvmStatic
            fun invokeFetchPlans(bridge: MyPageBridge) {
                val token = AuthService.currentUserToken
                bridge.launch { FetchPlansTask(token, bridge).execute() }
            }

            @JvmStatic
            fun invokeCheckCoupon(bridge: MyPageBridge, value: String) {
                val data = json(value)
                val token = bridge.requireToken() ?: return
                bridge.launch { runCheckCoupon(token, data.optString("code").trim(), data.optInt("planId"), bridge) }
            }

            @JvmStatic
            fun invokePay(bridge: MyPageBridge, value: String) {
                val data = json(value)
                val token = bridge.requireToken() ?: return bridge.evaluate("if (typeof resetPayButton === 'function') { resetPayButton(); }")
                bridge.launch {
                    runPay(
                        token, data.optInt("planId"), data.optString("period"), data.optString("couponCode").trim(),
                        data.optString("method"), bridge,
                    )
                }
            }

            @JvmStatic
            fun invokeContinuePayment(bridge: MyPageBridge, value: String) {
                val data = json(value)
                val tradeNo = data.optString("tradeNo")
                val token = bridge.requireToken() ?: return
                bridge.fragment.currentTradeNo = tradeNo
                bridge.launch { bridge.continuePayment(tradeNo, data.optString("method"), token) }
            }

            @JvmStatic
            fun invokeCheckOrder(bridge: MyPageBridge, tradeNo: String) {
                val token = bridge.requireToken() ?: return
                val trade = tradeNo.ifEmpty { bridge.fragment.currentTradeNo }
                bridge.launch { runCheckOrder(token, trade, bridge) }
            }

            @JvmStatic
            fun invokeCancelOrder(bridge: MyPageBridge, tradeNo: String) {
                val token = bridge.requireToken() ?: return
                bridge.launch { runCancelOrder(token, tradeNo, bridge) }
            }

            @JvmStatic
            fun invokeFetchOrders(bridge: MyPageBridge) {
                val token = AuthService.currentUserToken
                bridge.launch { FetchOrdersTask(token, bridge).execute() }
            }

            @JvmStatic
            fun invokeOpenPaymentUrl(bridge: MyPageBridge, url: String) {
                bridge.startView(url, "正在打开支付页面...")
            }

            // ── Invites and commission ─────────────────────────────────────

            @JvmStatic
            fun invokeRefreshInviteCode(bridge: MyPageBridge) = bridge.launch { runRefreshInviteCode(bridge) }

            @JvmStatic
            fun invokeOpenPromotionPage(bridge: MyPageBridge) {
                val token = AuthService.currentUserToken
                bridge.launch { runOpenPromotionPage(bridge, token) }
            }

            @JvmStatic
            fun invokeFetchCommissionLogs(bridge: MyPageBridge, params: String) {
                val token = AuthService.currentUserToken
                bridge.launch { bridge.fetchCommissionLogs(token, params) }
            }

            @JvmStatic
            fun invokeFetchLeaderboard(bridge: MyPageBridge) {
                val token = AuthService.currentUserToken
                bridge.launch { FetchLeaderboardTask(token, bridge).execute() }
            }

            @JvmStatic
            fun invokeTransferToBalance(bridge: MyPageBridge, amount: String) {
                val token = bridge.requireToken() ?: return bridge.notifyTransferActionDone()
                if ((amount.trim().toDoubleOrNull() ?: 0.0) <= 0.0) {
                    Toast.makeText(bridge.context, "请输入有效的划转金额", Toast.LENGTH_SHORT).show()
                    bridge.notifyTransferActionDone()
                    return
                }
                bridge.launch { runTransferToBalance(bridge, token, amount.trim()) }
            }

            @JvmStatic
            fun invokeNotifyTransferDone(bridge: MyPageBridge) =
                bridge.evaluate("if (typeof onTransferActionDone === 'function') { onTransferActionDone(); }")

            @JvmStatic
            fun invokeNotifyWithdrawDone(bridge: MyPageBridge) =
                bridge.evaluate("if (typeof onWithdrawActionDone === 'function') { onWithdrawActionDone(); }")

            // ── Tickets, home config, links ────────────────────────────────

            @JvmStatic
            fun invokeFetchTickets(bridge: MyPageBridge) {
                val token = AuthService.currentUserToken
                bridge.launch { FetchTicketsTask(token, bridge).execute() }
            }

            @JvmStatic
            fun invokeOnTicketClick(bridge: MyPageBridge, ticketId: String) {
                Toast.makeText(bridge.context, "工单 #$ticketId：请通过在线客服跟进", Toast.LENGTH_SHORT).show()
                CrispChatActivity.start(bridge.context)
            }

            @JvmStatic
            fun invokeFetchHomeConfig(bridge: MyPageBridge) = bridge.launch { bridge.fetchHomeConfig() }

            @JvmStatic
            fun invokeOpenUrl(bridge: MyPageBridge, url: String) {
                bridge.startView(url, null)
            }

            /** Named actions of the My page's buttons. */
            @JvmStatic
            fun invokeOnAction(bridge: MyPageBridge, action: String) {
                when (action) {
                    "telegram", "telegram_business" -> {
                        val link = if (action == "telegram") bridge.telegramLink else bridge.telegramBusinessLink
                        if (link.isEmpty()) {
                            Toast.makeText(bridge.context, "暂未开放", Toast.LENGTH_SHORT).show()
                        } else {
                            bridge.startView(link, null)
                        }
                    }
                    "customer_service" -> CrispChatActivity.start(bridge.context)
                    "copy_invite_code" -> {
                        val code = Settings.inviteCode
                        if (code.isEmpty()) {
                            Toast.makeText(bridge.context, "暂无邀请码", Toast.LENGTH_SHORT).show()
                        } else {
                            Application.clipboard.setPrimaryClip(ClipData.newPlainText("invite_code", code))
                            Toast.makeText(bridge.context, "邀请码已复制", Toast.LENGTH_SHORT).show()
                        }
                    }
                    else -> Log.w(TAG, "Unknown action $action")
                }
            }

            // ── Pages ──────────────────────────────────────────────────────

            @JvmStatic
            fun invokeNavigateToMyPage(bridge: MyPageBridge) = bridge.fragment.loadMyPage()

            @JvmStatic
            fun invokeOpenLoginPage(bridge: MyPageBridge) = bridge.fragment.loadLoginPage()

            @JvmStatic
            fun invokeOpenUserProfilePage(bridge: MyPageBridge) = bridge.fragment.loadPage(PAGE_USER_PROFILE)

            @JvmStatic
            fun invokeOpenSubscriptionPage(bridge: MyPageBridge) = bridge.fragment.loadPage(PAGE_SUBSCRIPTION)

            @JvmStatic
            fun invokeOpenOrderListPage(bridge: MyPageBridge) = bridge.fragment.loadPage(PAGE_ORDER_LIST)

            @JvmStatic
            fun invokeOpenTicketListPage(bridge: MyPageBridge) = bridge.fragment.loadPage(PAGE_TICKET_LIST)

            @JvmStatic
            fun invokeOpenTransferPage(bridge: MyPageBridge) = bridge.fragment.loadPage(PAGE_TRANSFER)

            @JvmStatic
            fun invokeGoBack(bridge: MyPageBridge) {
                if (!bridge.fragment.goBackInPage()) bridge.fragment.loadMyPage()
            }

            /** The page's own back button acts as the system back. */
            @JvmStatic
            fun invokeOnBackPressed(bridge: MyPageBridge) {
                bridge.fragment.activity?.onBackPressedDispatcher?.onBackPressed()
            }
        }

        /** Tells the transfer page that its transfer finished, either way. */
        fun notifyTransferActionDone() {
            mainHandler.post(MyPageBridgeTask(this, 21))
        }

        /** Tells the transfer page that its withdraw request finished, either way. */
        fun notifyWithdrawActionDone() {
            mainHandler.post(MyPageBridgeTask(this, 6))
        }

        // ── What the pages call (on the WebView's bridge thread; each hands over to the main thread) ──

        /** The account as the pages show it, for a page to draw itself at once. */
        @JavascriptInterface
        fun getPageState(): String = fragment.pageState().toString()

        @JavascriptInterface
        fun login(data: String) {
            mainHandler.post(MyPageStringRunnable(this, data, 2))
        }

        @JavascriptInterface
        fun register(data: String) {
            mainHandler.post(MyPageStringRunnable(this, data, 13))
        }

        @JavascriptInterface
        fun sendEmailCode(email: String) {
            mainHandler.post(MyPageStringRunnable(this, email, 7))
        }

        @JavascriptInterface
        fun logout() {
            mainHandler.post(MyPageBridgeTask(this, 12))
        }

        @JavascriptInterface
        fun getUserInfo() {
            mainHandler.post(MyPageBridgeTask(this, 11))
        }

        @JavascriptInterface
        fun copyAccountId() {
            mainHandler.post(MyPageBridgeTask(this, 22))
        }

        @JavascriptInterface
        fun forgotPassword() {
            mainHandler.post(MyPageBridgeTask(this, 4))
        }

        @JavascriptInterface
        fun fetchPlans() {
            mainHandler.post(MyPageBridgeTask(this, 15))
        }

        /** [data]: {"code": coupon, "planId": id}. */
        @JavascriptInterface
        fun checkCoupon(data: String) {
            mainHandler.post(MyPageStringRunnable(this, data, 9))
        }

        /** [data]: {"planId", "period", "couponCode", "method"}: saves the order, then checks it out. */
        @JavascriptInterface
        fun pay(data: String) {
            mainHandler.post(MyPageStringRunnable(this, data, 0))
        }

        /** [data]: {"tradeNo", "method"}: checks out an unpaid order. */
        @JavascriptInterface
        fun continuePayment(data: String) {
            mainHandler.post(MyPageStringRunnable(this, data, 1))
        }

        @JavascriptInterface
        fun checkOrder(tradeNo: String) {
            mainHandler.post(MyPageStringRunnable(this, tradeNo, 10))
        }

        @JavascriptInterface
        fun cancelOrder(tradeNo: String) {
            mainHandler.post(MyPageStringRunnable(this, tradeNo, 6))
        }

        @JavascriptInterface
        fun fetchOrders() {
            mainHandler.post(MyPageBridgeTask(this, 8))
        }

        @JavascriptInterface
        fun openPaymentUrl(url: String) {
            mainHandler.post(MyPageStringRunnable(this, url, 11))
        }

        /** Fills the register form's invite code (from the invite link this device opened). */
        @JavascriptInterface
        fun loadInviteCode() {
            mainHandler.post(MyPageBridgeTask(this, 23))
        }

        @JavascriptInterface
        fun openPromotionPage() {
            mainHandler.post(MyPageBridgeTask(this, 20))
        }

        /** [params]: the page request, e.g. {"pageNum":1,"pageSize":20}. */
        @JavascriptInterface
        fun fetchCommissionLogs(params: String) {
            mainHandler.post(MyPageStringRunnable(this, params, 3))
        }

        @JavascriptInterface
        fun fetchLeaderboard() {
            mainHandler.post(MyPageBridgeTask(this, 5))
        }

        @JavascriptInterface
        fun transferToBalance(amount: String) {
            mainHandler.post(MyPageStringRunnable(this, amount, 8))
        }

        @JavascriptInterface
        fun withdrawCommission(method: String, account: String) {
            mainHandler.post {
                val token = AuthService.currentUserToken
                if (token.isEmpty() || method.isBlank() || account.isBlank()) {
                    Toast.makeText(context, if (token.isEmpty()) "请先登录" else "请填写提现方式和账号", Toast.LENGTH_SHORT).show()
                    notifyWithdrawActionDone()
                    return@post
                }
                launch { withdrawCommissionSubmit(token, method, account.trim(), this@MyPageBridge) }
            }
        }

        @JavascriptInterface
        fun fetchTickets() {
            mainHandler.post(MyPageBridgeTask(this, 0))
        }

        @JavascriptInterface
        fun onTicketClick(ticketId: String) {
            mainHandler.post(MyPageStringRunnable(this, ticketId, 12))
        }

        @JavascriptInterface
        fun loadHomeConfig() {
            mainHandler.post(MyPageBridgeTask(this, 19))
        }

        @JavascriptInterface
        fun openUrl(url: String) {
            mainHandler.post(MyPageStringRunnable(this, url, 5))
        }

        /** [action]: telegram, telegram_business, customer_service or copy_invite_code. */
        @JavascriptInterface
        fun onAction(action: String) {
            mainHandler.post(MyPageStringRunnable(this, action, 4))
        }

        @JavascriptInterface
        fun navigateToMyPage() {
            mainHandler.post(MyPageBridgeTask(this, 3))
        }

        @JavascriptInterface
        fun openLoginPage() {
            mainHandler.post(MyPageBridgeTask(this, 13))
        }

        @JavascriptInterface
        fun openUserProfilePage() {
            mainHandler.post(MyPageBridgeTask(this, 14))
        }

        @JavascriptInterface
        fun openSubscriptionPage() {
            mainHandler.post(MyPageBridgeTask(this, 16))
        }

        @JavascriptInterface
        fun openOrderListPage() {
            mainHandler.post(MyPageBridgeTask(this, 2))
        }

        @JavascriptInterface
        fun openTicketListPage() {
            mainHandler.post(MyPageBridgeTask(this, 18))
        }

        @JavascriptInterface
        fun openTransferPage() {
            mainHandler.post(MyPageBridgeTask(this, 7))
        }

        @JavascriptInterface
        fun goBack() {
            mainHandler.post(MyPageBridgeTask(this, 17))
        }

        @JavascriptInterface
        fun onBackPressed() {
            mainHandler.post(MyPageBridgeTask(this, 1))
        }
    }
}
