/*
 * Stores app settings as typed properties in a Room key-value database and picks which background
 * service class to run. Each property reads and writes dataStore under its own key, with a default
 * used when the key is unset. The two account objects are stored as JSON strings.
 * rebuildServiceMode checks the selected profile's config for a tun inbound and records "vpn" or
 * "normal" in serviceMode. serviceClass only reads that stored mode, so rebuildServiceMode must
 * run first whenever the profile changes.
 */
package io.nekohasekai.sfa.database

import androidx.room.Room
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.bg.ProxyService
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.database.preference.KeyValueDatabase
import io.nekohasekai.sfa.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sfa.ktx.boolean
import io.nekohasekai.sfa.ktx.int
import io.nekohasekai.sfa.ktx.long
import io.nekohasekai.sfa.ktx.string
import io.nekohasekai.sfa.ktx.stringSet
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import org.json.JSONObject

object Settings {

    /**
     * Values stored in perAppProxyMode, which defaults to PER_APP_PROXY_EXCLUDE.
     */
    const val PER_APP_PROXY_DISABLED = 0
    const val PER_APP_PROXY_EXCLUDE = 1
    const val PER_APP_PROXY_INCLUDE = 2

    /**
     * This is evaluated while Settings itself initializes, because dataStore reads it. The parent
     * directory is created first so the database file has somewhere to live.
     */
    private val instance by lazy {
        Application.application.getDatabasePath("settings.db").parentFile?.mkdirs()
        // Main-thread queries let the property getters be called from any thread. A schema version
        // change without a migration wipes the stored settings. Invalidation is shared with other
        // instances of the same database file.
        Room.databaseBuilder(Application.application, KeyValueDatabase::class.java, "settings.db")
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .enableMultiInstanceInvalidation()
            // Queries run as coroutines in the global scope
            .setQueryExecutor { GlobalScope.launch { it.run() } }
            .build()
    }

    val dataStore = RoomPreferenceDataStore(instance.keyValuePairDao())

    /**
     * -1L means no profile is selected, and needVPNService returns false for it.
     */
    var selectedProfile by dataStore.long("selected_profile") { -1L }
    /**
     * Holds "normal" or "vpn", and rebuildServiceMode is what writes it.
     */
    var serviceMode by dataStore.string("service_mode") { "normal" }
    var startedByUser by dataStore.boolean("started_by_user")
    var checkUpdateEnabled by dataStore.boolean("check_update_enabled") { true }
    var disableMemoryLimit by dataStore.boolean("disable_memory_limit")
    var dynamicNotification by dataStore.boolean("dynamic_notification") { true }
    var perAppProxyEnabled by dataStore.boolean("per_app_proxy_enabled") { false }
    var perAppProxyMode by dataStore.int("per_app_proxy_mode") { PER_APP_PROXY_EXCLUDE }
    var perAppProxyList by dataStore.stringSet("per_app_proxy_list") { emptySet() }
    var perAppProxyUpdateOnChange by dataStore.int("per_app_proxy_update_on_change") { 0 }
    var systemProxyEnabled by dataStore.boolean("system_proxy_enabled") { true }
    var selectedVpnNodeTag by dataStore.string("selected_vpn_node_tag") { "" }
    var vpnMode by dataStore.string("vpn_mode") { "proxy" }
    var globalModeProfileId by dataStore.long("global_mode_profile_id") { -1L }
    var proxyModeProfileId by dataStore.long("proxy_mode_profile_id") { -1L }
    var diyVpnProfileId by dataStore.long("diy_vpn_profile_id") { -1L }
    var userUuid by dataStore.string("user_uuid") { "" }
    var userLoggedIn by dataStore.boolean("user_logged_in") { false }
    var deviceId by dataStore.string("device_id") { "" }
    var navigationUrl by dataStore.string("navigation_url") { "https://navigation.example:8888" }
    var androidDownloadUrl by dataStore.string("android_download_url") { "" }
    var windowsDownloadUrl by dataStore.string("windows_download_url") { "" }
    var apiBaseUrl by dataStore.string("api_base_url") { "" }
    var inviteCode by dataStore.string("invite_code") { "" }
    var invitedCount by dataStore.int("invited_count") { 0 }
    var inviteCommissionRate by dataStore.string("invite_commission_rate") { "0" }
    var statusBarSafeTopPx by dataStore.int("status_bar_safe_top_px") { 0 }
    var navigationBarSafeBottomPx by dataStore.int("navigation_bar_safe_bottom_px") { 0 }

    /**
     * Each read parses a fresh object, so changes reach storage only when a whole object is
     * assigned back.
     */
    var autoAccount: AutoAccount
        get() = AutoAccount.fromJson(dataStore.getString("auto_account"))
        set(value) {
            dataStore.putString("auto_account", value.toJson())
        }

    var manualAccount: ManualAccount
        get() = ManualAccount.fromJson(dataStore.getString("manual_account"))
        set(value) {
            dataStore.putString("manual_account", value.toJson())
        }

    /**
     * Returns true at the first inbound whose type is "tun"; for example, inbounds [mixed, tun]
     * return true at index 1. A missing file, invalid JSON, or a missing "inbounds" or "type"
     * throws, and rebuildServiceMode catches that.
     */
    private suspend fun needVPNService(): Boolean {
        if (selectedProfile == -1L) {
            return false
        }
        val profile = ProfileManager.get(selectedProfile) ?: return false
        val config = JSONObject(File(profile.typed.path).readText())
        val inbounds = config.getJSONArray("inbounds")
        for (index in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(index)
            if (inbound.getString("type") == "tun") {
                return true
            }
        }
        return false
    }

    suspend fun rebuildServiceMode(): Boolean {
        // Any failure while reading the profile falls back to "normal".
        val newMode = try {
            if (needVPNService()) "vpn" else "normal"
        } catch (e: Exception) {
            "normal"
        }
        // Returns true only when the mode changes. A stored "normal" with a computed "vpn" writes
        // the new mode and returns true, while an unchanged mode skips the write.
        if (serviceMode == newMode) return false
        serviceMode = newMode
        return true
    }

    /**
     * Any stored value other than "vpn" selects ProxyService.
     */
    fun serviceClass(): Class<*> {
        return if (serviceMode == "vpn") VPNService::class.java else ProxyService::class.java
    }

}
