/*
 * Posts an email address to the verification-code endpoint and returns a Result holding a message
 * to show the user. invoke waits on ApiEndpointManager, writes a JSON body and reads the stream
 * that matches the HTTP status. Success is judged from the body's business code as well as the
 * status. Network, I/O and parse exceptions are logged and returned as failures, and once the
 * connection is opened, the finally block disconnects it.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONObject

internal class AuthServiceSendEmailVerify(
    private val email: String,
) {
    suspend fun invoke(): Result<String> {
        // This call is outside the try, so anything it throws reaches the caller rather than
        // becoming a Result.failure. It finishes before the endpoint URL is read.
        ApiEndpointManager.awaitBaseUrl()
        return try {
            val body = JSONObject().put("email", email).toString()
            val connection = (URL(AuthService.SEND_EMAIL_VERIFY_URL).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = "POST"
                connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("os", "android")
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
                // Non-2xx replies are read from errorStream, which can be null. A null stream
                // throws below, and the catch turns that into a failure.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.let { s ->
                    BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
                } ?: throw IOException("No response body")
                val json = JSONObject(text)
                // A missing code becomes the empty string. For example, code "100201" on HTTP 200
                // fails, an empty code on HTTP 500 fails, and "000000" passes even on HTTP 400.
                val bizCode = json.optString("code", "")
                val serverMsg: String? = json.optString("msg", json.optString("message", null))
                // "000000" means success; an empty code on a 2xx response is also accepted
                if (bizCode != "000000" && (bizCode.isNotEmpty() || code !in 200..299)) {
                    // The failure carries only the server text, taken from msg and then message,
                    // or a fixed fallback when neither key exists.
                    val errorMsg = serverMsg ?: "发送验证码失败"
                    Log.e("AuthService", "Send email verify failed with code $bizCode: $errorMsg")
                    return Result.failure(Exception(errorMsg))
                }
                val cleaned = if (serverMsg != null) {
                    // Strips one leading bracketed number and the spaces after it, so "[200] Code
                    // sent" becomes "Code sent". Without any server message, a fixed default text
                    // is returned.
                    val prefix = Pattern.compile("^\\[\\d+\\]\\s*")
                    prefix.matcher(serverMsg).replaceAll("")
                } else {
                    "验证码已发送"
                }
                Result.success(cleaned)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e("AuthService", "Send email verify error", e)
            Result.failure(e)
        }
    }
}
