/*
 * Fetches the user's invite statistics with an authenticated GET, parses the JSON envelope, and on
 * success stores the invited count and commission rate in Settings before returning them. It waits
 * on ApiEndpointManager first, then sends the user token and, when set, the device id as headers.
 * A network error, bad JSON or a non-success code all come back as Result.failure rather than a
 * thrown exception.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun fetchInviteStats(userToken: String): Result<AuthService.InviteStatsResponse> {
    ApiEndpointManager.awaitBaseUrl()

    return try {
        val connection = URL(AuthService.INVITE_FETCH_URL).openConnection() as HttpURLConnection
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
            // HttpURLConnection throws when inputStream is read on a 4xx or 5xx status, so the
            // error body is read instead; a null stream becomes an IOException that the outer
            // catch turns into a failure.
            val responseText = (if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { it.readText() } ?: throw IOException("No response body")

            val root = JSONObject(responseText)
            val respCode = root.optString("code", "")
            // An empty or missing code counts as success, and any other value besides "000000"
            // fails; this early return still runs the finally block that disconnects.
            if (respCode != "000000" && respCode.isNotEmpty()) {
                val msg = root.optString("msg", root.optString("message", ""))
                Log.e("AuthService", "Invite/fetch failed: $respCode $msg")
                return Result.failure(Exception("[$respCode] $msg"))
            }

            val data = root.optJSONObject("data")
            val invitedCount = if (data != null) {
                // Missing or negative counts become 0, so the default of -1 ends as 0.
                val v = data.optInt("registeredUserCount", -1)
                if (v < 0) 0 else v
            } else {
                0
            }

            val commissionRate = if (data != null) {
                val raw = data.opt("commissionRate")
                val s = raw?.toString()?.trim()
                if (s.isNullOrEmpty()) "0" else s
            } else {
                "0"
            }

            Settings.invitedCount = invitedCount
            Settings.inviteCommissionRate = commissionRate

            Result.success(
                AuthService.InviteStatsResponse(
                    invitedCount,
                    commissionRate,
                )
            )
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "Invite/fetch error", e)
        Result.failure(e)
    }
}
