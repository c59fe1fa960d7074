/*
 * Asks the version endpoint whether the installed build should update, sending the platform and
 * version code as query parameters and the stored device id as a header when present. The JSON
 * reply is first checked for an error code, and only a data object with needUpdate true becomes an
 * AuthService.AppVersionInfo. Errors inside the try are logged and returned as Result.failure, and
 * the connection is disconnected on every path.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Checks the app version for the given platform and current version code.
// Returns Result.success(null) when there is no data or no update is needed.
internal suspend fun fetchAppVersionInfo(
    platform: String,
    currentVersionCode: Int
): Result<AuthService.AppVersionInfo?> {
    // This call is outside the try, so anything it throws reaches the caller instead of becoming
    // Result.failure.
    ApiEndpointManager.awaitBaseUrl()
    return try {
        // Encoding keeps a platform value containing spaces or '&' from breaking the query string.
        val encodedPlatform = URLEncoder.encode(platform, "UTF-8")
        val url = "${AuthService.APP_VERSION_URL}?platform=$encodedPlatform&currentVersionCode=$currentVersionCode"
        val connection = URL(url).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "GET"
                setRequestProperty("User-Agent", HTTPClient.userAgent)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("os", "android")
                val deviceId = Settings.deviceId
                if (!deviceId.isNullOrEmpty()) {
                    setRequestProperty("device_id", deviceId)
                }
                doInput = true
            }

            val responseCode = connection.responseCode
            // For non-2xx replies the error body is read, so the server's JSON error can still be
            // parsed; if neither stream exists, the IOException becomes a failure below.
            val stream = (if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }) ?: throw IOException("No response body")

            val responseBody = stream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseBody)

            val code = json.optString("code", "")
            val msg = json.optString("msg", json.optString("message", ""))
            // An empty code fails only on a non-2xx status: code "" with 200 proceeds, code ""
            // with 500 fails as "[] msg", and code "000000" proceeds even with 500.
            if (code != "000000" && (code.isNotEmpty() || responseCode !in 200..299)) {
                Log.e("AuthService", "Fetch app version failed with code $code: $msg")
                return Result.failure(Exception("[$code] $msg"))
            }

            // A reply without a data object counts as "no update" rather than an error.
            val data = json.optJSONObject("data") ?: return Result.success(null)

            val needUpdate = data.optBoolean("needUpdate", false)
            if (!needUpdate) {
                return Result.success(null)
            }

            // "forceUpdate" may be sent as a boolean or as an int
            val forceUpdate = if (data.has("forceUpdate") && data.optBoolean("forceUpdate", false)) {
                1
            } else {
                // A numeric flag such as 2 makes optBoolean false, so it arrives here as 2, and a
                // missing key gives 0.
                data.optInt("forceUpdate", 0)
            }

            // needUpdate is fixed to true because only that case reaches this point; platform
            // falls back to the requested one.
            val info = AuthService.AppVersionInfo(
                dialogContent = data.optString("dialogContent", ""),
                dialogTitle = data.optString("dialogTitle", "发现新版本"),
                downloadUrl = data.optString("downloadUrl", ""),
                forceUpdate = forceUpdate,
                needUpdate = true,
                platform = data.optString("platform", platform),
                versionCode = data.optInt("versionCode", 0),
                versionName = data.optString("versionName", "")
            )

            Result.success(info)
        } finally {
            // Runs after the early returns as well, so no path leaves the connection open.
            connection.disconnect()
        }
    } catch (e: Exception) {
        Log.e("AuthService", "fetchAppVersionInfo error", e)
        Result.failure(e)
    }
}
