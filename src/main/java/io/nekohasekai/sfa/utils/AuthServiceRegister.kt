/*
 * Registers an account by POSTing the email and both password fields, plus the invite and email
 * verification codes when they are non-empty, then handles the reply the same way login does. A
 * non-empty code other than "000000" fails with "[code] message". Otherwise a non-empty user_uuid,
 * found at the top level or under "data", causes the whole ManualAccount to be written to Settings
 * with userLoggedIn true. Exceptions inside the try are logged and returned as Result.failure.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 注册
 */
internal suspend fun register(email: String, inviteCode: String, password: String, confirmPassword: String, emailCode: String): Result<AuthService.RegisterResponse> = withContext(Dispatchers.IO) {
    // This call sits outside the try, so an exception from it propagates instead of being wrapped
    // in Result.failure.
    ApiEndpointManager.awaitBaseUrl()
    try {
        val client = HTTPClient()

        val requestBody = JSONObject().apply {
            put("email", email)
            put("password", password)
            put("confirmPassword", confirmPassword)
            // An empty invite code is left out of the body rather than sent as an empty string;
            // the verification code below follows the same rule.
            if (inviteCode.isNotEmpty()) {
                put("inviteCode", inviteCode)
            }
            // Include verificationCode if provided
            if (emailCode.isNotEmpty()) {
                put("verificationCode", emailCode)
            }
        }.toString()

        // use closes the client after the POST, on success or exception.
        val response = client.use { it.postString(AuthService.REGISTER_URL, requestBody) }

        val jsonResponse = JSONObject(response)

        val code = jsonResponse.optString("code", "")
        
        // Extract message from various possible fields
        var message: String? = jsonResponse.optString("msg", jsonResponse.optString("message", null))
        
        // Check if request failed (code is not "000000" when present)
        if (code.isNotEmpty() && code != "000000") {
            val errorMsg = message ?: "Unknown error"
            android.util.Log.e("AuthService", "Register failed with code $code: $errorMsg")
            // The error keeps the server code as a prefix: code "100002" with msg "x" gives
            // "[100002] x".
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

        // Registration counts as successful only if the reply carries a user_uuid; the account is
        // then saved with the email used to register.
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
            
            Result.success(AuthService.RegisterResponse(userUuid, true, message))
        } else {
            // With no uuid, the server's msg or message field is used as the error text; the fixed
            // fallback applies only when both are missing.
            val errorMsg = message ?: "user_uuid is empty in response"
            android.util.Log.e("AuthService", "Register failed: $errorMsg")
            Result.failure(Exception(errorMsg))
        }
    } catch (e: Exception) {
        android.util.Log.e("AuthService", "Register error", e)
        Result.failure(e)
    }
}
