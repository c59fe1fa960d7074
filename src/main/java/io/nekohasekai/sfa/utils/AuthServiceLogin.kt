/*
 * Sends email and password as a JSON POST to the login endpoint, parses the reply and, if it
 * yields a user_uuid, stores the account in Settings before returning success. A non-empty code
 * other than "000000" fails early with "[code] message". The uuid, type, token and subscribe URL
 * are each read from the top level first and from the "data" object second. Any exception inside
 * the try, including unparseable JSON, is returned as Result.failure rather than thrown.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 登录
 */
internal suspend fun login(email: String, password: String): Result<AuthService.LoginResponse> = withContext(Dispatchers.IO) {
    // This call sits outside the try, so anything it throws reaches the caller instead of becoming
    // a Result.
    ApiEndpointManager.awaitBaseUrl()
    try {
        val client = HTTPClient()

        val requestBody = JSONObject().apply {
            put("email", email)
            put("password", password)
        }.toString()

        // use closes the client once the POST returns or throws.
        val response = client.use { it.postString(AuthService.LOGIN_URL, requestBody) }

        val jsonResponse = JSONObject(response)

        val code = jsonResponse.optString("code", "")
        
        // Extract message from various possible fields
        var message: String? = jsonResponse.optString("msg", jsonResponse.optString("message", null))
        
        // Check if request failed (code is not "000000" when present)
        if (code.isNotEmpty() && code != "000000") {
            val errorMsg = message ?: "Unknown error"
            android.util.Log.e("AuthService", "Login failed with code $code: $errorMsg")
            // For example, {"code":"100001","msg":"x"} fails with "[100001] x"; a reply with no
            // code at all skips this check.
            return@withContext Result.failure(Exception("[$code] $errorMsg"))
        }

        // Try top-level field first, then the "data" object
        var userUuid = jsonResponse.optString("user_uuid", "").takeIf { it.isNotEmpty() }
                ?: jsonResponse.optJSONObject("data")?.optString("user_uuid", "") ?: ""
        
        // Try to get user_type
        var userType = jsonResponse.optString("user_type", "").takeIf { it.isNotEmpty() }
                ?: jsonResponse.optJSONObject("data")?.optString("user_type", "") ?: ""
        
        // Try to get internal.token
        var token = jsonResponse.optJSONObject("internal")?.optString("token", "")?.takeIf { it.isNotEmpty() }
                ?: jsonResponse.optJSONObject("data")?.optJSONObject("internal")?.optString("token", "") ?: ""
        
        // Try to get subscribe_url
        var subscribeUrl = jsonResponse.optString("subscribe_url", "").takeIf { it.isNotEmpty() }
                ?: jsonResponse.optJSONObject("data")?.optString("subscribe_url", "") ?: ""

        // A non-empty user_uuid is the only success test; an empty token, type or subscribe URL is
        // still saved, as an empty string.
        if (userUuid.isNotEmpty()) {
            // Save to Settings
            Settings.manualAccount = ManualAccount(
                userUuid = userUuid,
                userLoggedIn = true,
                userToken = token,
                userSubscribeUrl = subscribeUrl,
                userType = userType,
                email = email
            )
            
            // Strip a leading "[code]" prefix from the message
            message = message?.replace(Regex("^\\[\\d+\\]\\s*"), "")
            
            // Settings is already updated here; the returned message loses its "[digits]" prefix,
            // so "[200] ok" becomes "ok".
            Result.success(AuthService.LoginResponse(userUuid, true, message))
        } else {
            val errorMsg = message ?: "user_uuid is empty in response"
            android.util.Log.e("AuthService", "Login failed: $errorMsg")
            Result.failure(Exception(errorMsg))
        }
    } catch (e: Exception) {
        android.util.Log.e("AuthService", "Login error", e)
        Result.failure(e)
    }
}
