/*
 * Fetches the ticket list for a user token with an authenticated GET and returns the JSON "data"
 * array as a string. It first waits for the API base address, then sends the token and, when one
 * is stored, the device id as headers. It reads the body from the normal or the error stream, and
 * decides success from the JSON "code" field together with the HTTP status. Thrown errors and
 * detected failures both come back as a failed Result.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun fetchTicketsRequest(userToken: String): Result<String> {
    // 等待 base_url 加载完成，确保使用最新的 API 地址
    ApiEndpointManager.awaitBaseUrl()
    return try {
        val url = URL(AuthService.FETCH_TICKETS_URL)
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
            
            connection.doInput = true
            
            val responseCode = connection.responseCode
            // Non-2xx statuses deliver their body on the error stream. Either stream may be null,
            // which becomes an IOException that is caught and logged below.
            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            
            val responseBody = inputStream?.bufferedReader()?.use { it.readText() }
                ?: throw IOException("No response body")
            
            // API 返回的是 JSON 格式：{"code": "000000", "data": [...]}
            val jsonResponse = JSONObject(responseBody)
            val code = jsonResponse.optString("code", "")
            val msg = jsonResponse.optString("msg", jsonResponse.optString("message", null))
            
            // A missing code fails only on a non-2xx status. HTTP 200 with no code passes, while
            // HTTP 500 with no code returns "[] Unknown error". The finally block still
            // disconnects on this return.
            if (code != "000000" && (code.isNotEmpty() || responseCode !in 200..299)) {
                val errorMsg = msg ?: "Unknown error"
                Log.e("AuthService", "Fetch tickets failed with code $code: $errorMsg")
                return Result.failure(Exception("[$code] $errorMsg"))
            }
            
            // 返回 data 字段数组
            val data = jsonResponse.optJSONArray("data")
            // A missing or non-array data field yields "[]", so callers get a JSON array string on
            // success.
            Result.success(data?.toString() ?: "[]")
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Fetch tickets error", e)
        Result.failure(e)
    }
}
