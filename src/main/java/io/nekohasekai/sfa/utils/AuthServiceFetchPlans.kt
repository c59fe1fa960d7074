/*
 * Fetches the available plans with an authenticated GET once ApiEndpointManager is ready, and
 * returns the raw response body as a string.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchPlans(userToken: String): Result<String> {
    ApiEndpointManager.awaitBaseUrl()

    return try {
        val connection = URL(AuthService.FETCH_PLANS_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("os", "android")
            connection.setRequestProperty("usertoken", userToken)
            Settings.deviceId.takeIf { it.isNotEmpty() }?.let {
                connection.setRequestProperty("device_id", it)
            }

            connection.doInput = true

            val responseCode = connection.responseCode
            // The error stream is read on non-2xx statuses because inputStream would throw; if
            // there is no body at all, the IOException ends up as Result.failure.
            val responseText = (if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() } ?: throw IOException("No response body")
            // There is no JSON or status check here, so an error body is also returned as success.
            Result.success(responseText)
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Fetch plans error", e)
        Result.failure(e)
    }
}
