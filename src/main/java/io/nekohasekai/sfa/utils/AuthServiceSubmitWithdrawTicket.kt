/*
 * Submits a withdrawal request, authenticated by the usertoken header, and returns the raw
 * response body on success. invoke waits for ApiEndpointManager, posts withdraw_method and
 * withdraw_account as JSON, then reads the stream that matches the HTTP status. Success is decided
 * from the body's business code. Failures carry that code and the server message, thrown
 * exceptions are logged and returned as failures, and the finally block disconnects the connection
 * once it is opened.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class AuthServiceSubmitWithdrawTicket(
    private val withdrawMethod: String,
    private val userToken: String,
    private val withdrawAccount: String,
) {
    suspend fun invoke(): Result<String> {
        ApiEndpointManager.awaitBaseUrl()
        return try {
            val body = JSONObject()
                .put("withdraw_method", withdrawMethod)
                .put("withdraw_account", withdrawAccount)
                .toString()
            val connection = (URL(AuthService.WITHDRAW_URL).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("os", "android")
                // The token is sent as given, with no emptiness check, whereas device_id is added
                // only when it is non-empty.
                connection.setRequestProperty("usertoken", userToken)
                val deviceId = Settings.deviceId
                if (deviceId.isNotEmpty()) {
                    connection.setRequestProperty("device_id", deviceId)
                }
                connection.doOutput = true
                connection.doInput = true

                connection.outputStream.use { out ->
                    out.write(body.toByteArray(Charsets.UTF_8))
                    out.flush()
                }

                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.let { s ->
                    BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
                } ?: throw IOException("No response body")

                // A missing body, or one that is not a JSON object, throws here and ends in the
                // catch as a failure.
                val json = JSONObject(text)
                val bizCode = json.optString("code", "")
                val serverMsg: String? = json.optString("msg", json.optString("message", null))

                // "000000" means success; an empty code on a 2xx response is also accepted
                if (bizCode != "000000" && (bizCode.isNotEmpty() || code !in 200..299)) {
                    // For example, code "100400" with msg "limit" yields "[100400] limit", while
                    // an empty code on HTTP 500 with no message yields "[] Unknown error".
                    return Result.failure(Exception("[$bizCode] ${serverMsg ?: "Unknown error"}"))
                }

                // The caller receives the unparsed JSON text and must extract any fields itself.
                Result.success(text)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e("AuthService", "Withdraw ticket error", e)
            Result.failure(e)
        }
    }
}
