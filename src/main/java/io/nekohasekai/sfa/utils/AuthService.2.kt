package io.nekohasekai.sfa.utils

import android.util.Log
import android.webkit.WebSettings
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.database.AutoAccount
import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.Settings
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Facade over the account settings and the server API. The public suspend calls hand the network
 * work to helper objects and run it on Dispatchers.IO, so they can be called from the main thread.
 */
object AuthService {
    private const val TAG = "AuthService"
    /**
     * A public IP stays valid for 300_000 ms (5 minutes). The home config stays valid for 30_000
     * ms (30 seconds).
     */
    private const val IP_CACHE_VALID_MS = 300_000L
    private const val IP_FETCH_CONNECT_TIMEOUT_MS = 5_000
    private const val IP_FETCH_READ_TIMEOUT_MS = 5_000
    private const val IP_FETCH_MAX_RETRIES = 2
    private const val HOME_CONFIG_CACHE_TTL_MS = 30_000L

    /**
     * Tried in this order. The first service that returns a well-formed address wins, and the rest
     * are not contacted.
     */
    private val PUBLIC_IP_SERVICE_URLS = listOf(
        "https://icanhazip.com",
        "https://api.ipify.org",
        "https://api64.ipify.org",
        "https://ifconfig.me/ip",
    )

    private var cachedIp: String = ""
    private var lastFetchTime: Long = 0
    private val homeConfigMutex = Mutex()

    @Volatile
    private var homeConfigCacheResult: String? = null

    @Volatile
    private var homeConfigCacheTime: Long = 0

    /**
     * Each URL is a getter, so every request uses the base URL current at call time. A change to
     * the base URL takes effect without a restart.
     */
    private val BASE_URL get() = io.nekohasekai.sfa.utils.ApiEndpointManager.getBaseUrl()
    private val REGISTER_URL get() = "${BASE_URL}/api/v1/auth/register"
    private val LOGIN_URL get() = "${BASE_URL}/api/v1/auth/login"
    private val AUTO_REGISTER_URL get() = "${BASE_URL}/api/v1/auth/auto-register"
    private val USER_INFO_URL get() = "${BASE_URL}/api/v1/user/info"
    private val HEARTBEAT_URL get() = "${BASE_URL}/api/v1/user/heartbeat"
    private val ONLINE_DEVICE_COUNT_URL get() = "${BASE_URL}/api/v1/user/online-device/count"
    private val APP_VERSION_URL get() = "${BASE_URL}/api/v1/app/version"
    private val TRANSFER_URL get() = "${BASE_URL}/api/v1/user/transfer"
    private val HOME_DATA_URL get() = "${BASE_URL}/api/v1/home/data"
    private val FETCH_ORDERS_URL get() = "${BASE_URL}/api/v1/user/order/fetch"
    private val CANCEL_ORDER_URL get() = "${BASE_URL}/api/v1/user/order/cancel"
    private val CHECK_ORDER_URL get() = "${BASE_URL}/api/v1/user/order/check"
    private val SAVE_ORDER_URL get() = "${BASE_URL}/api/v1/user/order/save"
    private val CHECKOUT_URL get() = "${BASE_URL}/api/v1/user/order/checkout"
    private val FETCH_PLANS_URL get() = "${BASE_URL}/api/v1/user/plan/fetch"
    private val INVITE_FETCH_URL get() = "${BASE_URL}/api/v1/user/invite/fetch"
    private val INVITE_GET_URL get() = "${BASE_URL}/api/v1/invite/get"
    private val COMMISSION_LOG_PAGE_URL get() = "${BASE_URL}/api/v1/user/invite/commission-log/page"
    private val VALIDATE_COUPON_URL get() = "${BASE_URL}/api/v1/user/coupon/check"
    private val WITHDRAW_URL get() = "${BASE_URL}/api/v1/user/ticket/withdraw"
    private val LEADERBOARD_URL get() = "${BASE_URL}/api/v1/invite/leaderboard"
    private val FETCH_TICKETS_URL get() = "${BASE_URL}/api/v1/user/ticket/fetch"
    private val SEND_EMAIL_VERIFY_URL get() = "${BASE_URL}/api/v1/auth/sendEmailVerify"

    data class RegisterResponse(
            val userUuid: String,
            val success: Boolean,
            val message: String? = null
    )

    data class LoginResponse(
            val userUuid: String,
            val success: Boolean,
            val message: String? = null
    )

    data class AutoRegisterResponse(
            val userUuid: String,
            val success: Boolean,
            val message: String? = null
    )

    data class AppVersionInfo(
            val dialogContent: String,
            val dialogTitle: String,
            val downloadUrl: String,
            val forceUpdate: Int,
            val needUpdate: Boolean,
            val platform: String,
            val versionCode: Int,
            val versionName: String,
    )

    /**
     * The manual account wins only when it is logged in and has a token. The auto account's token
     * is used whenever it is non-empty, even if its userLoggedIn flag is false. Returns "" when
     * neither account has a token.
     */
    val currentUserToken: String
        get() {
            val manualAccount = Settings.manualAccount
            val autoAccount = Settings.autoAccount
            return when {
                manualAccount.userLoggedIn && manualAccount.userToken.isNotEmpty() -> {
                    manualAccount.userToken
                }
                autoAccount.userToken.isNotEmpty() -> {
                    autoAccount.userToken
                }
                else -> ""
            }
        }

    /**
     * These read the manual account only. Use currentUserToken for whichever account is active.
     */
    val userToken: String
        get() = Settings.manualAccount.userToken

    val userUuid: String
        get() = Settings.manualAccount.userUuid

    val userSubscribeUrl: String
        get() = Settings.manualAccount.userSubscribeUrl

    val autoAccount: AutoAccount
        get() = Settings.autoAccount

    val autoUserToken: String
        get() = Settings.autoAccount.userToken

    val autoUserUuid: String
        get() = Settings.autoAccount.userUuid

    val autoUserSubscribeUrl: String
        get() = Settings.autoAccount.userSubscribeUrl

    val manualAccount: ManualAccount
        get() = Settings.manualAccount

    /**
     * Login state depends on a non-empty uuid, not on a token. This can be true while
     * currentUserToken is still "".
     */
    val isUserLoggedIn: Boolean
        get() {
            val manualAccount = Settings.manualAccount
            val autoAccount = Settings.autoAccount
            return (manualAccount.userLoggedIn && manualAccount.userUuid.isNotEmpty()) ||
                    (autoAccount.userLoggedIn && autoAccount.userUuid.isNotEmpty())
        }

    val isAutoUserLoggedIn: Boolean
        get() {
            val autoAccount = Settings.autoAccount
            return autoAccount.userLoggedIn && autoAccount.userUuid.isNotEmpty()
        }

    /**
     * Returns the first non-loopback IPv4 address of the active network. Returns "" when there is
     * no active network, no link properties, no such address, or any exception.
     */
    private fun getCurrentNetworkIp(): String {
        return try {
            val network = Application.connectivity.activeNetwork ?: return ""
            val linkProperties = Application.connectivity.getLinkProperties(network) ?: return ""
            val ipv4Address = linkProperties.linkAddresses
                    ?.asSequence()
                    ?.mapNotNull { it.address }
                    ?.filterIsInstance<Inet4Address>()
                    ?.firstOrNull { !it.isLoopbackAddress }
            ipv4Address?.hostAddress ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "getCurrentNetworkIp failed", e)
            ""
        }
    }

    /**
     * A failed lookup is not cached. Once every service fails, the next call starts over with the
     * first service.
     */
    private fun getPublicIp(): String {
        val currentTime = System.currentTimeMillis()
        // Example: an IP fetched at 10_000 is reused until just before 310_000, then fetched
        // again.
        if (cachedIp.isNotEmpty() && (currentTime - lastFetchTime) < IP_CACHE_VALID_MS) {
            return cachedIp
        }

        for (serviceUrl in PUBLIC_IP_SERVICE_URLS) {
            val ip = fetchIpFromUrl(serviceUrl)
            if (ip.isNotEmpty()) {
                cachedIp = ip
                lastFetchTime = System.currentTimeMillis()
                return ip
            }
        }

        Log.w(TAG, "getPublicIp: all services failed, returning empty")
        return ""
    }

    // Retries the request; only the last failed attempt is logged.
    private fun fetchIpFromUrl(urlString: String): String {
        // Worst case per service is 2 attempts, each with up to 5 s to connect and 5 s to read.
        // Across all 4 services that is 8 attempts.
        for (attempt in 0 until IP_FETCH_MAX_RETRIES) {
            try {
                val url = URL(urlString)
                val connection = url.openConnection() as HttpURLConnection
                try {
                    connection.useCaches = false
                    connection.connectTimeout = IP_FETCH_CONNECT_TIMEOUT_MS
                    connection.readTimeout = IP_FETCH_READ_TIMEOUT_MS
                    connection.requestMethod = "GET"
                    connection.setRequestProperty(
                            "User-Agent",
                            HTTPClient.getUserAgent(),
                    )
                    connection.doInput = true

                    val ip =
                            connection.inputStream.bufferedReader().use { reader ->
                                reader.readText().trim()
                            }

                    // Accepts only digits, dots, colons and hex letters, which covers IPv4 and
                    // IPv6 text. Any other body, such as an HTML error page, falls through to the
                    // next attempt without being logged.
                    if (ip.isNotEmpty() && Pattern.compile("^[\\d.:a-fA-F]+$").matcher(ip).matches()) {
                        return ip
                    }
                } finally {
                    // Runs on every path, including the early return with a valid IP.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                if (attempt == IP_FETCH_MAX_RETRIES - 1) {
                    Log.w(TAG, "getPublicIp from $urlString failed (attempt ${attempt + 1})", e)
                }
            }
        }

        return ""
    }

    suspend fun autoRegister(): Result<AutoRegisterResponse> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.AuthServiceAutoRegister.doAutoRegister()
            }

    suspend fun register(
            email: String,
            password: String,
            verifyCode: String,
            inviteCode: String = "",
            couponCode: String = ""
    ): Result<RegisterResponse> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.AuthServiceRegister.doRegister(email, password, verifyCode, inviteCode, couponCode)
            }

    suspend fun login(email: String, password: String): Result<LoginResponse> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceLogin.doLogin(email, password) }

    suspend fun getUserInfo(token: String): Result<UserInfoResponse> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceUserInfo.doGetUserInfo(token) }

    data class UserInfoResponse(
            val success: Boolean,
            val message: String? = null,
            val inviteCode: String? = null,
            val balance: String = "0.00",
            val commissionBalance: String = "0.00"
    )

    suspend fun fetchInviteCode(): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doFetchInviteCode() }

    data class InviteStatsResponse(
            val registeredCount: Int,
            val commissionRate: String
    )

    suspend fun fetchInviteStats(token: String): Result<InviteStatsResponse> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doFetchInviteStats(token) }

    suspend fun fetchLeaderboard(token: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doFetchLeaderboard(token) }

    suspend fun fetchCommissionLogPage(token: String, page: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doFetchCommissionLogPage(token, page) }

    suspend fun transferCommission(token: String, amount: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doTransferCommission(token, amount) }

    suspend fun submitWithdrawTicket(
            token: String,
            withdrawMethod: String,
            withdrawAccount: String
    ): Result<Any?> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.AuthServiceOrder.doSubmitWithdrawTicket(token, withdrawMethod, withdrawAccount)
            }

    suspend fun fetchPlans(token: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doFetchPlans(token) }

    suspend fun checkCoupon(token: String, couponCode: String, planId: Int): Result<Any?> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.AuthServiceOrder.doValidateCoupon(token, couponCode, planId)
            }

    suspend fun fetchOrders(token: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doFetchOrders(token) }

    data class SaveOrderResponse(
            val success: Boolean,
            val message: String? = null,
            val orderId: String? = null,
            val tradeNo: String? = null,
            val rawResponse: String? = null
    )

    suspend fun saveOrder(
            token: String,
            planId: Int,
            couponCode: String,
            inviteCode: String = ""
    ): Result<SaveOrderResponse> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.AuthServiceCheckout.doSaveOrder(token, planId, couponCode, inviteCode)
            }

    suspend fun cancelOrder(token: String, tradeNo: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doCancelOrder(token, tradeNo) }

    suspend fun checkOrder(token: String, tradeNo: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doCheckOrder(token, tradeNo) }

    data class CheckoutResponse(
            val success: Boolean,
            val message: String? = null,
            val payUrl: String? = null,
            val rawResponse: String? = null
    )

    class CheckoutException(
            message: String,
            val rawResponse: String? = null
    ) : Exception(message)

    suspend fun checkout(
            token: String,
            tradeNo: String,
            method: String
    ): Result<CheckoutResponse> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.AuthServiceCheckout.doCheckout(token, tradeNo, method)
            }

    suspend fun fetchTickets(token: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doFetchTickets(token) }

    suspend fun sendEmailVerify(email: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceOrder.doSendEmailVerify(email) }

    suspend fun heartbeat(): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceHome.doHeartbeat() }

    suspend fun checkOnlineDeviceCount(token: String): Result<Any?> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceHome.doCheckOnlineDeviceCount(token) }

    suspend fun fetchAppVersionInfo(platform: String, versionCode: Int): Result<AppVersionInfo> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.AuthServiceHome.doFetchAppVersionInfo(platform, versionCode)
            }

    /**
     * The check, the fetch and the cache write all happen under the mutex. Concurrent callers
     * therefore wait for a single fetch and then get its cached result instead of starting their
     * own.
     */
    suspend fun fetchHomeConfig(): Result<String> {
        homeConfigMutex.withLock {
            val cached = homeConfigCacheResult
            val currentTime = System.currentTimeMillis()
            // Example: a value cached at time T is served until T + 29_999 ms. From T + 30_000 it
            // is fetched again.
            if (cached != null && (currentTime - homeConfigCacheTime) < HOME_CONFIG_CACHE_TTL_MS) {
                // Returning from inside withLock still releases the mutex, because withLock is
                // inline and unlocks in a finally block.
                return Result.success(cached)
            }

            val result = doFetchHomeConfig()
            // Failures are never cached. The next call retries right away, while the previous
            // successful value is kept but not served once it expires.
            if (result.isSuccess) {
                homeConfigCacheResult = result.getOrNull()
                homeConfigCacheTime = System.currentTimeMillis()
            }
            return result
        }
    }

    private suspend fun doFetchHomeConfig(): Result<String> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.AuthServiceHomeConfig.doFetchHomeConfig() }

    /**
     * Falls back to the HTTP client's user agent when the WebView default is null or empty, or
     * when getDefaultUserAgent throws.
     */
    private val webViewUserAgent: String
        get() =
                try {
                    WebSettings.getDefaultUserAgent(Application.application)
                            ?.takeIf { it.isNotEmpty() }
                            ?: HTTPClient.getUserAgent()
                } catch (e: Exception) {
                    Log.w(TAG, "getWebViewUserAgent failed, using HTTP client UA", e)
                    HTTPClient.getUserAgent()
                }
}
