/*
 * Holds account fields and serializes them to a flat JSON string keyed by the property names.
 * fromJson reads the same keys back, so toJson output round-trips.
 */
package io.nekohasekai.sfa.database

import org.json.JSONObject

data class AutoAccount(
    val userUuid: String = "",
    val userLoggedIn: Boolean = false,
    val userToken: String = "",
    val userSubscribeUrl: String = "",
    val userType: String = "",
) {
    fun toJson(): String {
        val json = JSONObject()
        json.put("userUuid", userUuid)
        json.put("userLoggedIn", userLoggedIn)
        json.put("userToken", userToken)
        json.put("userSubscribeUrl", userSubscribeUrl)
        json.put("userType", userType)
        return json.toString()
    }

    companion object {
        /**
         * Never throws: null, empty or malformed input, or JSON that is not an object, gives the
         * all-default account. Missing keys fall back one by one, e.g. {"userToken":"t"} gives
         * token t with every other field at its default.
         */
        fun fromJson(jsonString: String?): AutoAccount {
            if (jsonString.isNullOrEmpty()) {
                return AutoAccount()
            }
            return try {
                val json = JSONObject(jsonString)
                AutoAccount(
                    userUuid = json.optString("userUuid", ""),
                    userLoggedIn = json.optBoolean("userLoggedIn", false),
                    userToken = json.optString("userToken", ""),
                    userSubscribeUrl = json.optString("userSubscribeUrl", ""),
                    userType = json.optString("userType", ""),
                )
            } catch (e: Exception) {
                AutoAccount()
            }
        }
    }
}
