/*
 * Requests the invite code by posting the WebView user agent as JSON through
 * HTTPClient.postString. The reply's code is checked, then the first non-empty value among four
 * keys is taken. A non-empty code is also cached in Settings.inviteCode.
 */
package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import org.json.JSONObject

// Requests the invite code with the WebView user agent and stores it in Settings on success.
// Tries nested data.inviteCode/invite_code first, then top-level inviteCode/invite_code.
internal suspend fun fetchInviteCode(): Result<String> {
    ApiEndpointManager.awaitBaseUrl()
    return try {
        val ua = AuthService.webViewUserAgent
        val payload = JSONObject().apply {
            put("userAgent", ua)
        }
        val bodyJson = payload.toString()
        // use closes the HTTPClient after the request, even when postString throws.
        val responseBody = HTTPClient().use { it.postString(AuthService.INVITE_GET_URL, bodyJson) }

        val json = JSONObject(responseBody)
        val code = json.optString("code", "")
        val msg = json.optString("msg", json.optString("message", ""))
        // An empty code is accepted, since only the body is seen here, not the HTTP status.
        if (code != "000000" && code.isNotEmpty()) {
            Log.e("AuthService", "Invite/get failed with code $code: $msg")
            return Result.failure(Exception("[$code] $msg"))
        }

        val data = json.optJSONObject("data")
        // Example: data {"inviteCode":""} with top-level invite_code "AB12" skips the empty nested
        // value and yields "AB12".
        val inviteCode = data?.optString("inviteCode", "")?.ifEmpty { null }
            ?: data?.optString("invite_code", "")?.ifEmpty { null }
            ?: json.optString("inviteCode", "").ifEmpty { null }
            ?: json.optString("invite_code", "").ifEmpty { null }
            ?: ""

        // An empty result is still a success but leaves any previously stored invite code
        // untouched.
        if (inviteCode.isNotEmpty()) {
            Settings.inviteCode = inviteCode
        }
        Result.success(inviteCode)
    } catch (e: Exception) {
        Log.e("AuthService", "Invite/get error", e)
        Result.failure(e)
    }
}
