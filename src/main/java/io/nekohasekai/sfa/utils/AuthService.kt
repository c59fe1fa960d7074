/*
 * Gathers the client side of the backend's account, invite, order, ticket and app-version calls
 * behind one object whose suspend methods move the network work onto Dispatchers.IO. Most methods
 * only switch dispatcher and delegate to same-named package-level functions or request classes,
 * while autoRegister, cancelOrder, checkCoupon and checkOnlineDeviceCount build their
 * HttpURLConnection requests here after waiting on ApiEndpointManager. Every endpoint URL is
 * rebuilt from the current base URL on each access. Login state and tokens are read from Settings,
 * and autoRegister writes a new AutoAccount there. Two in-memory caches are shared across callers:
 * a public-IP string kept for five minutes and a home-config response kept for thirty seconds
 * behind a mutex.
 */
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
import java.io.BufferedReader
import java.io.IOException
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Process-wide singleton, so the IP cache and home-config cache below are shared by every caller
 * in the app.
 */
object AuthService {
    private const val TAG = "AuthService"
    /**
     * 300_000 ms is five minutes: a public IP fetched at t=0 is reused until t=299_999 and fetched
     * again from t=300_000 on.
     */
    private const val IP_CACHE_VALID_MS = 300_000L
    private const val IP_FETCH_CONNECT_TIMEOUT_MS = 5_000
    private const val IP_FETCH_READ_TIMEOUT_MS = 5_000
    private const val IP_FETCH_MAX_RETRIES = 2
    /**
     * 30_000 ms: a home config cached at t=0 is served from memory for calls before t=30_000,
     * after which the next call goes to the network again.
     */
    private const val HOME_CONFIG_CACHE_TTL_MS = 30_000L

    /**
     * Tried in this order. The first service that returns a well-formed address wins, and the rest
     * are not contacted. The system property sfa.public_ip_services (comma-separated) replaces
     * them, so that runs and tests ask this machine.
     */
    private val PUBLIC_IP_SERVICE_URLS = System.getProperty("sfa.public_ip_services")?.split(',') ?: listOf(
        "https://icanhazip.com",
        "https://api.ipify.org",
        "https://api64.ipify.org",
        "https://ifconfig.me/ip",
    )

    /**
     * Empty string means no IP cached yet; getPublicIp only stores non-empty, format-checked
     * values, so an empty value always forces a new fetch.
     */
    private var cachedIp: String = ""
    private var lastFetchTime: Long = 0
    /**
     * Held by fetchHomeConfig for the whole check-fetch-store sequence, so at most one home-config
     * request runs at a time and callers that queue behind it get the freshly cached value.
     */
    private val homeConfigMutex = Mutex()

    /**
     * Null means nothing cached; only successful results are written, so a failed fetch never
     * replaces or poisons an earlier good value.
     */
    @Volatile
    private var homeConfigCacheResult: String? = null

    @Volatile
    private var homeConfigCacheTime: Long = 0

    /**
     * Read through ApiEndpointManager on every access, so each URL getter below picks up a changed
     * base URL on its next use instead of keeping a value from startup.
     */
    val BASE_URL get() = io.nekohasekai.sfa.utils.ApiEndpointManager.getBaseUrl()
    val REGISTER_URL get() = "${BASE_URL}/api/v1/auth/register"
    val LOGIN_URL get() = "${BASE_URL}/api/v1/auth/login"
    val AUTO_REGISTER_URL get() = "${BASE_URL}/api/v1/auth/auto-register"
    val USER_INFO_URL get() = "${BASE_URL}/api/v1/user/info"
    val HEARTBEAT_URL get() = "${BASE_URL}/api/v1/user/heartbeat"
    val ONLINE_DEVICE_COUNT_URL get() = "${BASE_URL}/api/v1/user/online-device/count"
    val APP_VERSION_URL get() = "${BASE_URL}/api/v1/app/version"
    val TRANSFER_URL get() = "${BASE_URL}/api/v1/user/transfer"
    val HOME_DATA_URL get() = "${BASE_URL}/api/v1/home/data"
    val FETCH_ORDERS_URL get() = "${BASE_URL}/api/v1/user/order/fetch"
    val CANCEL_ORDER_URL get() = "${BASE_URL}/api/v1/user/order/cancel"
    val CHECK_ORDER_URL get() = "${BASE_URL}/api/v1/user/order/check"
    val SAVE_ORDER_URL get() = "${BASE_URL}/api/v1/user/order/save"
    val CHECKOUT_URL get() = "${BASE_URL}/api/v1/user/order/checkout"
    val FETCH_PLANS_URL get() = "${BASE_URL}/api/v1/user/plan/fetch"
    val INVITE_FETCH_URL get() = "${BASE_URL}/api/v1/user/invite/fetch"
    val INVITE_GET_URL get() = "${BASE_URL}/api/v1/invite/get"
    val COMMISSION_LOG_PAGE_URL get() = "${BASE_URL}/api/v1/user/invite/commission-log/page"
    val VALIDATE_COUPON_URL get() = "${BASE_URL}/api/v1/user/coupon/check"
    val WITHDRAW_URL get() = "${BASE_URL}/api/v1/user/ticket/withdraw"
    val LEADERBOARD_URL get() = "${BASE_URL}/api/v1/invite/leaderboard"
    val FETCH_TICKETS_URL get() = "${BASE_URL}/api/v1/user/ticket/fetch"
    val SEND_EMAIL_VERIFY_URL get() = "${BASE_URL}/api/v1/auth/sendEmailVerify"

    /**
     * Result type handed back by register; its fields are filled by the package-level register
     * function that this object delegates to.
     */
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

    /**
     * Update metadata returned by fetchAppVersionInfo; the Result wraps it as nullable, so callers
     * must handle a null value as well as a failure.
     */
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
     * Picks the token to send with requests: the manual account wins only when it is logged in and
     * has a token, otherwise the auto account's token is used whenever it is non-empty, even if
     * that account is not marked logged in; with neither, the result is an empty string.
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
     * Unlike currentUserToken, this and the next two getters always read the manual account,
     * whatever its login flag says.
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
     * Logged in means either account has its flag set and a non-empty UUID; the token is not
     * checked, so a logged-in account may still have an empty token.
     */
    val isUserLoggedIn: Boolean
        get() {
            val manualAccount = Settings.manualAccount
            val autoAccount = Settings.autoAccount
            return (manualAccount.userLoggedIn && manualAccount.userUuid.isNotEmpty()) ||
                    (autoAccount.userLoggedIn && autoAccount.userUuid.isNotEmpty())
        }

    /**
     * Same test as isUserLoggedIn, limited to the auto account.
     */
    val isAutoUserLoggedIn: Boolean
        get() {
            val autoAccount = Settings.autoAccount
            return autoAccount.userLoggedIn && autoAccount.userUuid.isNotEmpty()
        }

    /**
     * Returns the device's own local IPv4 address on the active network, or an empty string when
     * there is no active network, no link properties, no non-loopback IPv4 address, or any
     * exception.
     */
    private fun getCurrentNetworkIp(): String {
        return try {
            val network = Application.connectivity.activeNetwork ?: return ""
            val linkProperties = Application.connectivity.getLinkProperties(network) ?: return ""
            // Keeps only IPv4 entries and skips loopback, so on a dual-stack link the first
            // non-loopback IPv4 address is chosen and IPv6 addresses are ignored.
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
     * Returns the cached address while it is fresh; otherwise walks PUBLIC_IP_SERVICE_URLS in
     * order and returns an empty string if every service fails, leaving the old cache and its
     * timestamp untouched.
     */
    private fun getPublicIp(): String {
        val currentTime = System.currentTimeMillis()
        // Both conditions are needed: an empty cache must refetch even though lastFetchTime starts
        // at 0 and the age test alone would be true much later anyway.
        if (cachedIp.isNotEmpty() && (currentTime - lastFetchTime) < IP_CACHE_VALID_MS) {
            return cachedIp
        }

        // Each service gets up to IP_FETCH_MAX_RETRIES attempts inside fetchIpFromUrl, so with
        // four services and 2 attempts each, a full failure costs at most eight requests, each
        // bounded by the 5 s connect and 5 s read timeouts.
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
        // With IP_FETCH_MAX_RETRIES at 2 this loop makes two attempts in total, not one attempt
        // plus two retries.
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
                            HTTPClient.userAgent,
                    )
                    connection.doInput = true

                    // The whole body is read and trimmed, so a service that ends its answer with a
                    // newline still yields a bare address.
                    val ip =
                            connection.inputStream.bufferedReader().use { reader ->
                                reader.readText().trim()
                            }

                    // Accepts only digits, dots, colons and hex letters, which covers IPv4 and
                    // IPv6 text; an HTML or JSON body fails the test and the loop simply tries
                    // again without logging anything, because no exception was thrown.
                    if (ip.isNotEmpty() && Pattern.compile("^[\\d.:a-fA-F]+$").matcher(ip).matches()) {
                        return ip
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // attempt counts from 0, so with two attempts only attempt 1 is logged, shown to
                // the reader as attempt 2.
                if (attempt == IP_FETCH_MAX_RETRIES - 1) {
                    Log.w(TAG, "getPublicIp from $urlString failed (attempt ${attempt + 1})", e)
                }
            }
        }

        // Reached when every attempt either threw or returned a body that failed the format check.
        return ""
    }

    suspend fun register(
            email: String,
            password: String,
            confirmPassword: String,
            inviteCode: String,
            verificationCode: String
    ): Result<RegisterResponse> =
            withContext(Dispatchers.IO) {
                // The package-level register takes inviteCode before password and confirmPassword,
                // an order different from this method's parameters, so keep both lists in step
                // when changing either.
                io.nekohasekai.sfa.utils.register(email, inviteCode, password, confirmPassword, verificationCode)
            }

    suspend fun login(email: String, password: String): Result<LoginResponse> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.login(email, password) }

    suspend fun getUserInfo(token: String): Result<UserInfoResponse> =
            withContext(Dispatchers.IO) { userInfoRequest(token) }

    /**
     * balance and commissionBalance default to the text "0.00", so a response without them still
     * gives displayable strings rather than null.
     */
    data class UserInfoResponse(
            val success: Boolean,
            val message: String? = null,
            val inviteCode: String? = null,
            val balance: String = "0.00",
            val commissionBalance: String = "0.00"
    )

    suspend fun fetchInviteCode(): Result<String> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.fetchInviteCode() }

    data class InviteStatsResponse(
            val registeredCount: Int,
            val commissionRate: String
    )

    suspend fun fetchInviteStats(token: String): Result<InviteStatsResponse> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.fetchInviteStats(token) }

    suspend fun fetchLeaderboard(token: String): Result<String> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.fetchLeaderboard(token) }

    suspend fun fetchCommissionLogPage(token: String, payloadJson: String): Result<String> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.fetchCommissionLogPage(token, payloadJson) }

    /**
     * The request class takes amount before token, the reverse of this method's parameters.
     */
    suspend fun transferCommission(token: String, amount: String): Result<String> =
            withContext(Dispatchers.IO) { AuthServiceTransferCommission(amount, token).invoke() }

    suspend fun submitWithdrawTicket(
            token: String,
            withdrawMethod: String,
            withdrawAccount: String
    ): Result<String> =
            withContext(Dispatchers.IO) {
                AuthServiceSubmitWithdrawTicket(withdrawMethod, token, withdrawAccount).invoke()
            }

    suspend fun fetchPlans(token: String): Result<String> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.fetchPlans(token) }

    suspend fun fetchOrders(token: String): Result<String> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.fetchOrders(token) }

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
            period: String,
            couponCode: String
    ): Result<SaveOrderResponse> =
            withContext(Dispatchers.IO) {
                /**
                 * Arguments are passed as planId, period, couponCode, token, unlike this method's
                 * token-first order; checkOrder and checkout below likewise move the token to the
                 * end.
                 */
                io.nekohasekai.sfa.utils.saveOrder(planId, period, couponCode, token)
            }

    suspend fun checkOrder(token: String, tradeNo: String): Result<Boolean> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.checkOrder(tradeNo, token) }

    data class CheckoutResponse(
            val success: Boolean,
            val message: String? = null,
            val payUrl: String? = null,
            val rawResponse: String? = null
    )

    /**
     * Carries the server's raw body next to the message, so a caller catching it can still show or
     * parse what the server sent.
     */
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
                io.nekohasekai.sfa.utils.checkout(tradeNo, method, token)
            }

    suspend fun fetchTickets(token: String): Result<String> =
            withContext(Dispatchers.IO) { fetchTicketsRequest(token) }

    suspend fun sendEmailVerify(email: String): Result<String> =
            withContext(Dispatchers.IO) { AuthServiceSendEmailVerify(email).invoke() }

    suspend fun heartbeat(): Result<Unit> =
            withContext(Dispatchers.IO) { heartbeatRequest() }

    suspend fun fetchAppVersionInfo(platform: String, versionCode: Int): Result<AppVersionInfo?> =
            withContext(Dispatchers.IO) {
                io.nekohasekai.sfa.utils.fetchAppVersionInfo(platform, versionCode)
            }

    /**
     * The lock covers the network call too, so concurrent callers wait rather than firing
     * duplicate requests; once the first fetch succeeds, the waiting callers get the cached value.
     */
    suspend fun fetchHomeConfig(): Result<String> {
        homeConfigMutex.withLock {
            val cached = homeConfigCacheResult
            val currentTime = System.currentTimeMillis()
            // Example: cached at t=10_000, a call at t=39_999 is served from memory (age 29_999),
            // while a call at t=40_000 refetches.
            if (cached != null && (currentTime - homeConfigCacheTime) < HOME_CONFIG_CACHE_TTL_MS) {
                return Result.success(cached)
            }

            // A failure is returned as is and not cached, so the next call tries the network
            // again.
            val result = doFetchHomeConfig()
            if (result.isSuccess) {
                homeConfigCacheResult = result.getOrNull()
                homeConfigCacheTime = System.currentTimeMillis()
            }
            return result
        }
    }

    private suspend fun doFetchHomeConfig(): Result<String> =
            withContext(Dispatchers.IO) { io.nekohasekai.sfa.utils.doFetchHomeConfig() }

    /**
     * Prefers the WebView's default user agent and falls back to HTTPClient.userAgent when it is
     * null, empty or throws, for example where WebView is unavailable.
     */
    val webViewUserAgent: String
        get() =
                try {
                    WebSettings.getDefaultUserAgent(Application.application)
                            ?.takeIf { it.isNotEmpty() }
                            ?: HTTPClient.userAgent
                } catch (e: Exception) {
                    Log.w(TAG, "getWebViewUserAgent failed, using HTTP client UA", e)
                    HTTPClient.userAgent
                }



    /**
     * 自动注册
     */
    suspend fun autoRegister(): Result<AutoRegisterResponse> =
        withContext(Dispatchers.IO) {
            // 等待 API 基础地址就绪
            ApiEndpointManager.awaitBaseUrl()
            // Only the request and parsing are inside this try; anything awaitBaseUrl throws is
            // not turned into a Result.failure here.
            try {
                val endpoint = AUTO_REGISTER_URL

                // Posts an empty JSON object: the request body itself carries no identity, and the
                // account is created from what the server returns.
                val response = HTTPClient().use { it.postString(endpoint, "{}") }

                val json = JSONObject(response)
                var code = json.optString("code", "")
                // Reads msg first and falls back to message; if both are missing the message is
                // null, which later selects the default error texts.
                var message = json.optString("msg", json.optString("message", null))

                // An empty or missing code is not treated as an error; only a non-empty code other
                // than 000000 fails early, with the code put in brackets before the message.
                if (code != "000000" && code.isNotEmpty()) {
                    val errorMsg = message ?: "Unknown error"
                    Log.e("AuthService", "Auto-register failed with code $code: $errorMsg")
                    return@withContext Result.failure(Exception("[$code] $errorMsg"))
                }

                // 顶层字段为空时，再从 data 里取
                val userUuid = json.optString("user_uuid", "").takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optString("user_uuid", "") ?: ""
                val userType = json.optString("user_type", "").takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optString("user_type", "") ?: ""
                // The token lives in an internal object, either at the top level or under data, so
                // its lookup differs from the plain field lookups around it.
                val jwtToken = json.optJSONObject("internal")?.optString("token", "")?.takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optJSONObject("internal")?.optString("token", "") ?: ""
                val subscribeUrl = json.optString("subscribe_url", "").takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optString("subscribe_url", "") ?: ""

                // A non-empty UUID is the only success test; the token, type and subscribe URL may
                // still be empty and are stored that way.
                if (userUuid.isNotEmpty()) {
                    val autoAccount = AutoAccount(
                        userUuid = userUuid,
                        userLoggedIn = true,
                        userToken = jwtToken,
                        userSubscribeUrl = subscribeUrl,
                        userType = userType
                    )
                    Settings.autoAccount = autoAccount
                    // Strips a leading bracketed number and the spaces after it, so a message like
                    // "[200] ok" becomes "ok", while a message without that prefix is left as it
                    // is.
                    val cleanMessage = message?.let {
                        Pattern.compile("^\\[\\d+\\]\\s*").matcher(it).replaceAll("")
                    }

                    Result.success(
                        AutoRegisterResponse(
                            userUuid = userUuid,
                            success = true,
                            message = cleanMessage
                        )
                    )
                } else {
                    val errorMsg = message ?: "user_uuid is empty in response"
                    Log.e("AuthService", "Auto-register failed: $errorMsg")
                    Result.failure(Exception(errorMsg))
                }
            } catch (e: Exception) {
                Log.e("AuthService", "Auto-register error", e)
                Result.failure(e)
            }
        }

    /**
     * 取消订单
     */
    suspend fun cancelOrder(userToken: String, tradeNo: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            // 等待 API 基础地址就绪
            ApiEndpointManager.awaitBaseUrl()
            try {
                // Like the other hand-built requests below, this sends usertoken, os and, when
                // known, device_id as headers, and reads the body from the error stream for
                // non-2xx statuses.
                val endpoint = CANCEL_ORDER_URL
                val userAgent = HTTPClient.userAgent
                val deviceId = Settings.deviceId

                val url = URL(endpoint)
                val connection = url.openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.setRequestProperty("User-Agent", userAgent)
                    connection.setRequestProperty("Accept", "*/*")
                    connection.setRequestProperty("os", "android")
                    connection.setRequestProperty("usertoken", userToken)
                    if (deviceId.isNotEmpty()) {
                        connection.setRequestProperty("device_id", deviceId)
                    }
                    connection.doOutput = true
                    connection.doInput = true

                    // The trade number is URL-encoded so characters like & or = in it cannot split
                    // the form body into extra fields.
                    val formBody = "trade_no=" + URLEncoder.encode(tradeNo, "UTF-8")
                    connection.outputStream.use { os ->
                        os.write(formBody.toByteArray())
                        os.flush()
                    }

                    val responseCode = connection.responseCode
                    // For non-2xx statuses the body comes from errorStream, which can be null; the
                    // null case is turned into an IOException on the next line and ends as
                    // Result.failure.
                    val responseStream = if (responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    val text = responseStream?.bufferedReader()?.use(BufferedReader::readText)
                        ?: throw IOException("No response body")

                    val json = JSONObject(text)
                    val code = json.optString("code", "")
                    val message = json.optString("msg", json.optString("message", null))

                    // Success is either the code 000000 or no code at all with a 2xx status; a 4xx
                    // or 5xx reply without a code therefore fails with the text "[] " before its
                    // message.
                    if (code == "000000" || (code.isEmpty() && responseCode in 200..299)) {
                        Result.success(true)
                    } else {
                        val errorMsg = message ?: "Unknown error"
                        Log.e("AuthService", "Cancel order failed with code $code: $errorMsg")
                        Result.failure(Exception("[$code] $errorMsg"))
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e("AuthService", "Cancel order error", e)
                Result.failure(e)
            }
        }

    /**
     * 验证优惠码
     */
    suspend fun checkCoupon(userToken: String, couponCode: String, planId: Int): Result<String> =
        withContext(Dispatchers.IO) {
            // 等待 API 基础地址就绪
            ApiEndpointManager.awaitBaseUrl()
            // Unlike its neighbours, this method does not report failures through Result.failure:
            // a network or stream error becomes a success holding an error JSON, so callers must
            // always inspect the returned body.
            return@withContext try {
                val endpoint = VALIDATE_COUPON_URL
                val userAgent = HTTPClient.userAgent
                val deviceId = Settings.deviceId

                val url = URL(endpoint)
                val connection = url.openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("User-Agent", userAgent)
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("os", "android")
                    connection.setRequestProperty("usertoken", userToken)
                    if (deviceId.isNotEmpty()) {
                        connection.setRequestProperty("device_id", deviceId)
                    }
                    connection.doOutput = true
                    connection.doInput = true

                    // plan_id is put as a number and code as a string, and this JSON is the whole
                    // request body.
                    val jsonBody = JSONObject().apply {
                        put("code", couponCode)
                        put("plan_id", planId)
                    }.toString()

                    connection.outputStream.bufferedWriter().use { writer ->
                        writer.write(jsonBody)
                    }

                    val responseCode = connection.responseCode
                    val responseStream = if (responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    val text = responseStream?.bufferedReader()?.use(BufferedReader::readText)
                        ?: throw IOException("No response body")

                    // The body is returned unparsed for any HTTP status, including 4xx and 5xx, so
                    // deciding whether the coupon is valid is left to the caller.
                    Result.success(text)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e("AuthService", "Check coupon error", e)
                // Mimics a server reply with code "error" and the exception message, or a fixed
                // network-error text when the exception has none, so callers can parse every
                // outcome the same way.
                val errorJson = JSONObject().apply {
                    put("code", "error")
                    put("msg", e.message ?: "网络错误")
                }.toString()
                Result.success(errorJson)
            }
        }

    /**
     * 检查在线设备数是否超限
     */
    suspend fun checkOnlineDeviceCount(userToken: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            // 等待 API 基础地址就绪
            ApiEndpointManager.awaitBaseUrl()
            try {
                // A plain GET with no body; the token and device headers are what let the server
                // count this user's devices.
                val endpoint = ONLINE_DEVICE_COUNT_URL
                val userAgent = HTTPClient.userAgent
                val deviceId = Settings.deviceId

                val url = URL(endpoint)
                val connection = url.openConnection() as HttpURLConnection

                try {
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("User-Agent", userAgent)
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("os", "android")
                    connection.setRequestProperty("usertoken", userToken)
                    if (deviceId.isNotEmpty()) {
                        connection.setRequestProperty("device_id", deviceId)
                    }
                    connection.doInput = true

                    val responseCode = connection.responseCode
                    val responseStream = if (responseCode in 200..299) {
                        connection.inputStream
                    } else {
                        connection.errorStream
                    }
                    val text = responseStream?.bufferedReader()?.use(BufferedReader::readText)
                        ?: throw IOException("No response body")

                    // The body is parsed even for non-2xx statuses; text that is not JSON makes
                    // the constructor throw, which ends in Result.failure.
                    val json = JSONObject(text)
                    val data = json.optJSONObject("data")
                    // A missing data object or missing limitReached field both give false, so an
                    // unexpected but valid JSON reply reads as not over the limit.
                    val limitReached = data?.optBoolean("limitReached", false) ?: false

                    Result.success(limitReached)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e("AuthService", "Check online device count error", e)
                Result.failure(e)
            }
        }
}
