/*
 * Posts a page query to the commission-log endpoint, with the user token and optional device id as
 * headers. The response text is returned unparsed as Result.success whatever the HTTP status. Only
 * a missing body or a thrown exception inside the try yields Result.failure.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

// Fetches a commission log page via POST; the user token is sent in the "usertoken" header.
// A blank payloadJson defaults to {"pageNum":1,"pageSize":1000}.
internal suspend fun fetchCommissionLogPage(userToken: String, payloadJson: String): Result<String> {
    ApiEndpointManager.awaitBaseUrl()
    return try {
        val url = URL(AuthService.COMMISSION_LOG_PAGE_URL)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("os", "android")
            connection.setRequestProperty("usertoken", userToken)
            val deviceId = Settings.deviceId
            if (!deviceId.isNullOrEmpty()) {
                connection.setRequestProperty("device_id", deviceId)
            }
            connection.doOutput = true
            connection.doInput = true

            // ifBlank also treats a whitespace-only payload as empty and sends the first page of
            // 1000 entries.
            val body = payloadJson.ifBlank { "{\"pageNum\":1,\"pageSize\":1000}" }
            connection.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val responseCode = connection.responseCode
            // A non-2xx body is still returned as success, so callers must detect errors from the
            // body text itself.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            // A null stream raises an IOException, which the outer catch turns into a failure.
            val responseBody = stream?.bufferedReader()?.use { it.readText() } ?: throw IOException("No response body")
            Result.success(responseBody)
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Fetch commission log page error", e)
        Result.failure(e)
    }
}
