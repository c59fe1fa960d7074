/*
 * Converts a profile's storage details to and from a JSON byte array for the profiles table. Keys
 * that are missing read back as defaults: empty strings, Local, the epoch for lastUpdated,
 * auto-update off and 60 minutes.
 */
package io.nekohasekai.sfa.database

import org.json.JSONObject
import java.util.Date

/**
 * Where a profile's config lives and how it is kept up to date; stored in the profiles table as a
 * JSON blob.
 */
class TypedProfile {
    enum class Type { Local, Remote }

    var path = ""
    var type = Type.Local
    var remoteURL = ""
    /**
     * Date(0) means the profile was never updated, so doWork treats it as due.
     */
    var lastUpdated = Date(0)
    var autoUpdate = false
    var autoUpdateInterval = 60

    fun toByteArray(): ByteArray = JSONObject()
        .put("path", path)
        .put("type", type.name)
        .put("remoteURL", remoteURL)
        .put("lastUpdated", lastUpdated.time)
        .put("autoUpdate", autoUpdate)
        .put("autoUpdateInterval", autoUpdateInterval)
        .toString().toByteArray()

    companion object {
        fun fromByteArray(bytes: ByteArray): TypedProfile {
            val json = JSONObject(String(bytes))
            return TypedProfile().apply {
                path = json.optString("path")
                // valueOf throws if the stored type is neither Local nor Remote.
                type = Type.valueOf(json.optString("type", Type.Local.name))
                remoteURL = json.optString("remoteURL")
                lastUpdated = Date(json.optLong("lastUpdated"))
                autoUpdate = json.optBoolean("autoUpdate")
                autoUpdateInterval = json.optInt("autoUpdateInterval", 60)
            }
        }
    }
}
