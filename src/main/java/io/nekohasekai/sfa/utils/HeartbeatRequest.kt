/*
 * Sends an authenticated GET heartbeat with the current user token and judges success purely by
 * the HTTP status. It waits for the API base address, fails without any network call when no token
 * is stored, and adds the device id header only when one is set.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun heartbeatRequest(): Result<Unit> {
    // 等待 base_url 加载完成，确保使用最新的 API 地址
    ApiEndpointManager.awaitBaseUrl()
    return try {
        val userToken = AuthService.currentUserToken
        if (userToken.isEmpty()) {
            // This early failure returns before a connection opens, and it bypasses the catch, so
            // nothing is logged.
            return Result.failure(Exception("No user token available"))
        }
        
        val url = URL(AuthService.HEARTBEAT_URL)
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
            
            // The body is read even on success, but it is used only in the failure message. A null
            // error stream throws here and ends in the catch.
            val responseBody = inputStream?.bufferedReader()?.use { it.readText() }
                ?: throw IOException("No response body")
            
            if (responseCode in 200..299) {
                Result.success(Unit)
            } else {
                Result.failure(Exception("Heartbeat failed with code $responseCode: $responseBody"))
            }
        } finally {
            // Runs on every exit from the inner block, including both result branches, so the
            // connection is always released.
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Heartbeat error", e)
        Result.failure(e)
    }
}
