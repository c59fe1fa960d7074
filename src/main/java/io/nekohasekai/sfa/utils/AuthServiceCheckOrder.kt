/*
 * Asks the server whether the order with a given trade number has succeeded, running on the IO
 * dispatcher after awaiting the endpoint manager's base URL. It sends a GET request with the
 * URL-encoded trade number in the query string. The user token, client user agent, platform and
 * optional device id go in the headers. The body is read from the success or error stream and
 * parsed as JSON. Code "000000", or no code with a 2xx status, gives success(true). Any other
 * outcome, including transport and parse exceptions, is returned as a failure rather than thrown.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 查询订单状态
 */
suspend fun checkOrder(tradeNo: String, userToken: String): Result<Boolean> = withContext(Dispatchers.IO) {
        ApiEndpointManager.awaitBaseUrl()
    try {
        // Encoding stops characters such as '&' or spaces in the trade number from breaking the
        // query string.
        val encodedTradeNo = URLEncoder.encode(tradeNo, "UTF-8")
        val urlString = "${AuthService.CHECK_ORDER_URL}?trade_no=$encodedTradeNo"
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("os", "android")
            connection.setRequestProperty("usertoken", userToken)
            
            val deviceId = Settings.deviceId
            if (deviceId.isNotEmpty()) {
                connection.setRequestProperty("device_id", deviceId)
            }
            
            val responseCode = connection.responseCode
            
            // A non-2xx status can still carry a JSON body on the error stream, so both streams
            // are parsed the same way; a null stream ends in the "No response body" IOException.
            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            
            val response = inputStream?.bufferedReader()?.use { it.readText() }
                ?: throw IOException("No response body")
            
            val jsonResponse = JSONObject(response)
            val code = jsonResponse.optString("code", "")
            // The message is taken from "msg", then from "message", and is null when neither key
            // exists.
            val msg = jsonResponse.optString("msg", jsonResponse.optString("message", null))
            
            // 检查业务状态码（成功code为"000000"）
            if (code == "000000" || (code.isEmpty() && responseCode in 200..299)) {
                Result.success(true)
            } else {
                val errorMsg = msg ?: "Unknown error"
                android.util.Log.e("AuthService", "Check order failed with code $code: $errorMsg")
                Result.failure(Exception("[$code] $errorMsg"))
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        android.util.Log.e("AuthService", "Check order error", e)
        Result.failure(e)
    }
}
