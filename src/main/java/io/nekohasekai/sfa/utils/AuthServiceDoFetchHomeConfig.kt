/*
 * Fetches the home-screen configuration and returns the response's data object as a JSON string,
 * saving the navigation URL it contains as a side effect. The GET request carries the client user
 * agent, platform and optional device id, but no user token. If the body begins with '<' after
 * leading whitespace, it is treated as an HTML page: the current base URL is invalidated through
 * ApiEndpointManager and the call fails with the message "network_unavailable". Otherwise code
 * "000000", or no code with a 2xx status, counts as success. All other responses and exceptions
 * become failures.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun doFetchHomeConfig(): Result<String> = withContext(Dispatchers.IO) {
    ApiEndpointManager.awaitBaseUrl()
    try {
        val url = URL(AuthService.HOME_DATA_URL)
        val connection = url.openConnection() as HttpURLConnection
        
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("os", "android")
            
            val deviceId = Settings.deviceId
            if (deviceId.isNotEmpty()) {
                connection.setRequestProperty("device_id", deviceId)
            }
            
            connection.doInput = true
            
            val responseCode = connection.responseCode
            
            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            
            val response = inputStream?.bufferedReader()?.use { it.readText() }
                ?: throw IOException("No response body")
            
            // 检测响应是否为HTML而非JSON
            val trimmedResponse = response.trimStart()
            // This check runs before JSONObject parsing, which would otherwise fail with a generic
            // parse error. The early return still runs the finally block, so the connection is
            // disconnected.
            if (trimmedResponse.startsWith("<")) {
                android.util.Log.w("AuthService", "Home config returned HTML instead of JSON, invalidating baseUrl")
                ApiEndpointManager.invalidate(ApiEndpointManager.getBaseUrl())
                return@withContext Result.failure(Exception("network_unavailable"))
            }

            val jsonResponse = JSONObject(response)
            val code = jsonResponse.optString("code", "")
            val msg = jsonResponse.optString("msg", jsonResponse.optString("message", null))

            if (code == "000000" || (code.isEmpty() && responseCode in 200..299)) {
                // 从响应中提取 config.navigation_url 并保存到 Settings
                try {
                    // Navigation parsing has its own try, so a malformed config is only logged and
                    // never turns a successful response into a failure.
                    val data = jsonResponse.optJSONObject("data")
                    val config = data?.optJSONObject("config")
                    if (config != null) {
                        var navigationUrl = config.optString("navigation_url", "")
                        if (navigationUrl.isNotEmpty()) {
                            // 补全没有 scheme 的 URL
                            if (!navigationUrl.startsWith("http://") && !navigationUrl.startsWith("https://")) {
                                navigationUrl = "https://$navigationUrl"
                            }
                            Settings.navigationUrl = navigationUrl
                        } else {
                            android.util.Log.w("AuthService", "[NAV_URL] navigation_url is empty, not updating Settings")
                        }
                    } else {
                        android.util.Log.w("AuthService", "[NAV_URL] config object not found in data, full data=${data}")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AuthService", "[NAV_URL] Failed to parse config.navigation_url", e)
                }
                // data is read again here. When it is missing or not an object the result is "{}",
                // so a success always carries JSON object text.
                val responseData = jsonResponse.optJSONObject("data")?.toString() ?: "{}"
                Result.success(responseData)
            } else {
                val errorMsg = msg ?: "Unknown error"
                android.util.Log.e("AuthService", "Fetch home data failed with code $code: $errorMsg")
                Result.failure(Exception("[$code] $errorMsg"))
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        android.util.Log.e("AuthService", "Fetch home config error", e)
        Result.failure(e)
    }
}
