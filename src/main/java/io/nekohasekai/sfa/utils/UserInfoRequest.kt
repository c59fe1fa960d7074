/*
 * Requests the user profile for a token, checks the JSON result code, and turns the data object
 * into a UserInfoResponse. On success it also writes the invite code and any non-empty download
 * URLs into Settings, so persistent settings change before the response is returned. Money fields
 * arrive in cents and are formatted as two-decimal strings. Server error codes, I/O errors and
 * JSON parse errors all become a failed Result.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONObject

internal suspend fun userInfoRequest(userToken: String): Result<AuthService.UserInfoResponse> {
    // 等待 base_url 加载完成，确保使用最新的 API 地址
    ApiEndpointManager.awaitBaseUrl()
    return try {
        val url = URL(AuthService.USER_INFO_URL)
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
            val inputStream = if (responseCode in 200..299) {
                 connection.inputStream
            } else {
                 connection.errorStream
            }
            
            val responseBody = inputStream?.bufferedReader()?.use { it.readText() }
                ?: throw IOException("No response body")
            
            // API 返回的是 JSON 格式，需要解析
            val jsonResponse = JSONObject(responseBody)
            val code = jsonResponse.optString("code", "")
            val msg = jsonResponse.optString("msg", jsonResponse.optString("message", null))
            
            // This is the same rule as the ticket request. An empty code passes only with a 2xx
            // status, and any other code besides "000000" fails with the server message or
            // "Unknown error".
            if (code != "000000" && (code.isNotEmpty() || responseCode !in 200..299)) {
                val errorMsg = msg ?: "Unknown error"
                Log.e("AuthService", "Get user info failed with code $code: $errorMsg")
                return Result.failure(Exception("[$code] $errorMsg"))
            }
            
            // 从 data 字段中提取 invite_code，取不到时回退到顶层字段
            val data = jsonResponse.optJSONObject("data")
            // The nested data value takes priority. An empty or absent value there falls back to
            // the top-level field, and null means neither had one.
            val inviteCode = data?.optString("invite_code", "")?.takeIf { it.isNotEmpty() }
                ?: jsonResponse.optString("invite_code", "").takeIf { it.isNotEmpty() }
            
            // 保存 invite_code 到 Settings
            if (inviteCode != null) {
                Settings.inviteCode = inviteCode
            } else {
                Log.d("AuthService", "Get user info successful, but no invite_code found")
            }
            
            // 解析并保存 androidUrl 和 windowsUrl
            val androidUrl = data?.optString("androidUrl", "")?.takeIf { it.isNotEmpty() } ?: ""
            val windowsUrl = data?.optString("windowsUrl", "")?.takeIf { it.isNotEmpty() } ?: ""
            
            // Empty URLs leave the previously stored values untouched instead of clearing them.
            if (androidUrl.isNotEmpty()) {
                Settings.androidDownloadUrl = androidUrl
            }
            
            if (windowsUrl.isNotEmpty()) {
                Settings.windowsDownloadUrl = windowsUrl
            }
            
            // 解析余额信息（单位是分，需要转换为元，保留两位小数）
            val balance = try {
                // Converts cents to a two-decimal string, so 12345 becomes "123.45". A missing
                // data object or field gives "0.00".
                String.format("%.2f", (data?.optDouble("balance", 0.0) ?: 0.0) / 100.0)
            } catch (e: Exception) {
                "0.00"
            }
            val commissionBalance = try {
                String.format("%.2f", (data?.optDouble("commission_balance", 0.0) ?: 0.0) / 100.0)
            } catch (e: Exception) {
                "0.00"
            }
            
            // 清理 msg，移除 [xxx] 格式的错误码前缀
            val cleanMsg = msg?.let {
                // Strips a leading bracketed number and the spaces after it, so "[1001] ok"
                // becomes "ok". Other messages pass through unchanged, and a null msg stays null.
                val pattern = Pattern.compile("^\\[\\d+\\]\\s*")
                pattern.matcher(it).replaceAll("")
            }
            
            // success is true here because every failing path has already returned or thrown.
            Result.success(AuthService.UserInfoResponse(
                success = true,
                message = cleanMsg,
                inviteCode = inviteCode,
                balance = balance,
                commissionBalance = commissionBalance
            ))
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Get user info error", e)
        Result.failure(e)
    }
}
