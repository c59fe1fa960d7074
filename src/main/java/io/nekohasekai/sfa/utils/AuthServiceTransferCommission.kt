/*
 * Requests a commission transfer of a given amount, authenticated by the usertoken header, and
 * returns the raw response body on success. invoke waits for ApiEndpointManager, turns the amount
 * string into a number for the JSON body and posts it. Success is judged from the body's business
 * code together with the HTTP status. Error replies become failures tagged with that code, and
 * thrown exceptions are logged and returned as failures after the connection is disconnected.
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

internal class AuthServiceTransferCommission(
    private val transferAmount: String,
    private val userToken: String,
) {
    suspend fun invoke(): Result<String> {
        ApiEndpointManager.awaitBaseUrl()
        return try {
            // Unparseable input such as "abc" or "" is sent as 0.0 rather than rejected, and
            // "12.50" is sent as 12.5. A NaN or infinite value makes put throw, which the catch
            // returns as a failure.
            val amount = (transferAmount.toDoubleOrNull() ?: 0.0)
            val body = JSONObject().put("transfer_amount", amount).toString()
            val connection = (URL(AuthService.TRANSFER_URL).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("os", "android")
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
                // errorStream is used for non-2xx statuses and may be null, in which case the code
                // throws and the call becomes a failure.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.let { s ->
                    BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
                } ?: throw IOException("No response body")

                val json = JSONObject(text)
                val bizCode = json.optString("code", "")
                val serverMsg: String? = json.optString("msg", json.optString("message", null))

                // "000000" means success; an empty code on a 2xx response is also accepted
                if (bizCode != "000000" && (bizCode.isNotEmpty() || code !in 200..299)) {
                    // The message format is "[code] message", for example "[] Unknown error" when
                    // a non-2xx reply has neither a code nor a message.
                    return Result.failure(Exception("[$bizCode] ${serverMsg ?: "Unknown error"}"))
                }

                // On success, the unparsed body is returned for the caller to read.
                Result.success(text)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e("AuthService", "Transfer commission error", e)
            Result.failure(e)
        }
    }
}
