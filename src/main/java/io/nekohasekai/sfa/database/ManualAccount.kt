/*
 * Stores a manually entered account, including an email, as a flat JSON string keyed by the
 * property names; toJson writes and fromJson reads the same six keys.
 */
package io.nekohasekai.sfa.database

import org.json.JSONObject

data class ManualAccount(
    val userUuid: String = "",
    val userLoggedIn: Boolean = false,
    val userToken: String = "",
    val userSubscribeUrl: String = "",
    val userType: String = "",
    val email: String = "",
) {
    fun toJson(): String {
        val json = JSONObject()
        json.put("userUuid", userUuid)
        json.put("userLoggedIn", userLoggedIn)
        json.put("userToken", userToken)
        json.put("userSubscribeUrl", userSubscribeUrl)
        json.put("userType", userType)
        // This key must match the email lookup in fromJson, or saved emails come back as the
        // default.
        json.put("email", email)
        return json.toString()
    }

    companion object {
        /**
         * Null, empty or unparsable text returns all defaults, and an absent key keeps its own
         * default, e.g. JSON without email restores every other field but leaves email at its
         * default.
         */
        fun fromJson(jsonString: String?): ManualAccount {
            if (jsonString.isNullOrEmpty()) {
                return ManualAccount()
            }
            return try {
                val json = JSONObject(jsonString)
                ManualAccount(
                    userUuid = json.optString("userUuid", ""),
                    userLoggedIn = json.optBoolean("userLoggedIn", false),
                    userToken = json.optString("userToken", ""),
                    userSubscribeUrl = json.optString("userSubscribeUrl", ""),
                    userType = json.optString("userType", ""),
                    email = json.optString("email", ""),
                )
            } catch (e: Exception) {
                ManualAccount()
            }
        }
    }
}
