/*
 * Posts to the leaderboard endpoint with the user token and optional device id headers, and hands
 * back the raw response body as a string. Errors are logged and wrapped in Result.failure.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun fetchLeaderboard(userToken: String): Result<String> {
    ApiEndpointManager.awaitBaseUrl()

    return try {
        val connection = URL(AuthService.LEADERBOARD_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("os", "android")
            connection.setRequestProperty("usertoken", userToken)
            Settings.deviceId.takeIf { it.isNotEmpty() }?.let {
                connection.setRequestProperty("device_id", it)
            }

            connection.doOutput = true
            connection.doInput = true

            // The request body is a JSON empty string literal, two quote characters encoded as
            // UTF-8; doOutput must already be set before outputStream can be opened.
            connection.outputStream.use { os ->
                os.write("\"\"".toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val responseCode = connection.responseCode
            val responseText = (if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() } ?: throw IOException("No response body")
            // The body is returned unparsed even for a non-2xx status, so callers must check it
            // themselves.
            Result.success(responseText)
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Fetch leaderboard error", e)
        Result.failure(e)
    }
}
