package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.AutoAccount
import io.nekohasekai.sfa.database.Settings
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each call waits for the API base address, then does its request on the IO dispatcher.
 */
object AuthService {

    data class AutoRegisterResponse(
        val userUuid: String,
        val success: Boolean,
        val message: String?
    )

    /**
     * 自动注册
     */
    suspend fun autoRegister(): Result<AutoRegisterResponse> =
        withContext(Dispatchers.IO) {
            // 等待 API 基础地址就绪
            ApiEndpointManager.awaitBaseUrl()
            try {
                val endpoint = AUTO_REGISTER_URL
                val deviceId = Settings.deviceId
                val userAgent = HTTPClient.userAgent

                val client = HTTPClient()
                val response = client.postString(endpoint, "{}")
                client.close()

                val json = JSONObject(response)
                var code = json.optString("code", "")
                // "msg" wins over "message". If neither is present the value is null, which
                // selects the fallback texts below.
                var message = json.optString("msg", json.optString("message", null))

                // An empty code counts as success here; only a non-empty code other than "000000"
                // fails, reported as "[code] message".
                if (code != "000000" && code.isNotEmpty()) {
                    val errorMsg = message ?: "Unknown error"
                    Log.e("AuthService", "Auto-register failed with code $code: $errorMsg")
                    return@withContext Result.failure(Exception("[$code] $errorMsg"))
                }

                // 顶层字段为空时，再从 data 里取
                val userUuid = json.optString("user_uuid", "").takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optString("user_uuid", "") ?: ""
                val isAnonymous = json.optString("user_type", "").takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optString("user_type", "") ?: ""
                // The token sits under "internal", either at the top level or inside "data".
                val jwtToken = json.optJSONObject("internal")?.optString("token", "")?.takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optJSONObject("internal")?.optString("token", "") ?: ""
                val subscribeUrl = json.optString("subscribe_url", "").takeIf { it.isNotEmpty() }
                    ?: json.optJSONObject("data")?.optString("subscribe_url", "") ?: ""

                // A non-empty user_uuid is the only thing that makes registration succeed,
                // whatever the code said.
                if (userUuid.isNotEmpty()) {
                    val autoAccount = AutoAccount(
                        userUuid = userUuid,
                        isAnonymous = true,
                        jwtToken = jwtToken,
                        subscribeUrl = subscribeUrl,
                        userType = isAnonymous
                    )
                    // The account is saved before success is returned, so callers can read it from
                    // Settings right away.
                    Settings.autoAccount = autoAccount
                    val cleanMessage = message?.let {
                        // Strips only a leading bracketed number and its spaces, e.g. "[200] ok"
                        // becomes "ok". Brackets later in the text stay.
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
                // Network, HTTP and JSON parse errors all end up here as a failure instead of
                // being thrown.
                Result.failure(e)
            }
        }

    /**
     * 取消订单
     */
    suspend fun cancelOrder(tradeNo: String, userToken: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            // 等待 API 基础地址就绪
            ApiEndpointManager.awaitBaseUrl()
            try {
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

                    // The value is form-encoded as UTF-8, e.g. "A B&C" is sent as
                    // "trade_no=A+B%26C".
                    val formBody = "trade_no=" + URLEncoder.encode(tradeNo, "UTF-8")
                    connection.outputStream.use { os ->
                        os.write(formBody.toByteArray())
                        os.flush()
                    }

                    val responseCode = connection.responseCode
                    // On a non-2xx status the error stream is read so the server's JSON error body
                    // can still be parsed. If there is no body, an IOException is thrown.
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

                    // Success needs code "000000", or no code at all on a 2xx status. A 2xx reply
                    // with any other code still fails.
                    if (code == "000000" || (code.isEmpty() && responseCode in 200..299)) {
                        Result.success(true)
                    } else {
                        val errorMsg = message ?: "Unknown error"
                        Log.e("AuthService", "Cancel order failed with code $code: $errorMsg")
                        Result.failure(Exception("[$code] $errorMsg"))
                    }
                } finally {
                    // Runs on both the success and failure paths, so the connection is released
                    // even when parsing throws.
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
    suspend fun checkCoupon(couponCode: String, planId: Int, userToken: String): Result<String> =
        withContext(Dispatchers.IO) {
            // 等待 API 基础地址就绪
            ApiEndpointManager.awaitBaseUrl()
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

                    val jsonBody = JSONObject().apply {
                        put("code", couponCode)
                        put("plan_id", planId)
                    }.toString()

                    // Closing the writer sends the body before responseCode is read below.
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

                    // The raw body goes back even for non-2xx statuses, so the caller parses it
                    // and reads "code" to tell a valid coupon from a rejected one.
                    Result.success(text)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.e("AuthService", "Check coupon error", e)
                val errorJson = JSONObject().apply {
                    put("code", "error")
                    put("msg", e.message ?: "网络错误")
                }.toString()
                // Errors also come back as success with a made-up body whose code is "error", so
                // this method never returns a failure Result. Callers must check "code".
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

                    val json = JSONObject(text)
                    val data = json.optJSONObject("data")
                    // A missing "data" object or field counts as not reached. An error body
                    // without "data" therefore also yields false.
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
