/*
 * Loads the user's order list with an authenticated GET and returns the JSON array under "data" as
 * a string. The envelope code is checked first, so server-reported errors become Result.failure
 * carrying the code and message.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun fetchOrders(userToken: String): Result<String> {
    ApiEndpointManager.awaitBaseUrl()

    return try {
        val connection = URL(AuthService.FETCH_ORDERS_URL).openConnection() as HttpURLConnection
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
            val responseText = (if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() } ?: throw IOException("No response body")

            val jsonResponse = JSONObject(responseText)
            val code = jsonResponse.optString("code", "")
            // msg falls back to "message" and then to null, which the log and error text print as
            // "Unknown error".
            val msg = jsonResponse.optString("msg", jsonResponse.optString("message", null))

            // This succeeds when code is "000000", or when code is empty and the status is 2xx;
            // for example, a 500 with no code or message fails as "[] Unknown error".
            if (code != "000000" && (responseCode !in 200..299 || code.isNotEmpty())) {
                Log.e("AuthService", "Fetch orders failed with code $code: ${msg ?: "Unknown error"}")
                return Result.failure(Exception("[$code] ${msg ?: "Unknown error"}"))
            }

            val dataArray = jsonResponse.optJSONArray("data")
            // A missing or non-array data field yields "[]".
            Result.success(dataArray?.toString() ?: "[]")
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Fetch orders error", e)
        Result.failure(e)
    }
}
