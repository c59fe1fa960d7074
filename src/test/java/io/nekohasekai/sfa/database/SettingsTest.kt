/*
 * Checks that settings written through the Room-backed preference store come back unchanged, both
 * within one database instance and after the database is closed and rebuilt over the same file.
 * The nested Values class binds typed delegates to whatever store it is given. That lets the first
 * test write through one RoomPreferenceDataStore and read through another opened on a new
 * database. The other tests go through the Settings singleton: a plain round trip, account JSON
 * that is partial or malformed, and the choice of service mode from the selected profile's config
 * file.
 */
package io.nekohasekai.sfa.database

import androidx.room.Room
import io.nekohasekai.sfa.database.preference.KeyValueDatabase
import io.nekohasekai.sfa.database.preference.RoomPreferenceDataStore
import io.nekohasekai.sfa.ktx.boolean
import io.nekohasekai.sfa.ktx.int
import io.nekohasekai.sfa.ktx.long
import io.nekohasekai.sfa.ktx.string
import io.nekohasekai.sfa.ktx.stringSet
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /** Typed values kept through the same delegates that Settings uses. */
    private class Values(store: RoomPreferenceDataStore) {
        /**
         * The lambdas give the value a read returns when the key is absent; every delegate here is
         * written before it is read, so a default showing up after reopening means a write was
         * lost.
         */
        var selected by store.long("selected_profile") { -1L }
        var mode by store.string("vpn_mode") { "proxy" }
        var started by store.boolean("started_by_user")
        var count by store.int("invited_count") { 0 }
        var apps by store.stringSet("per_app_proxy_list") { emptySet() }
    }

    /**
     * Each call opens the same named file, so a second call after close sees what the first wrote;
     * main-thread queries are allowed because the DAO is called straight from the test thread.
     */
    private fun open() = Room.databaseBuilder(RuntimeEnvironment.getApplication(), KeyValueDatabase::class.java, "restart.db")
        .allowMainThreadQueries().build()

    @Test
    fun valuesSurviveReopeningTheDatabase() {
        val first = open()
        Values(RoomPreferenceDataStore(first.keyValuePairDao())).apply {
            selected = 42L
            mode = "global"
            started = true
            count = 7
            apps = setOf("a.b", "c.d")
        }
        // The account is kept as a JSON string under its key, written through a second store over
        // the same DAO, so both stores end up in the one database.
        RoomPreferenceDataStore(first.keyValuePairDao()).putString("manual_account", ManualAccount(userToken = "t1").toJson())
        // Closing first ensures the next open() builds a separate instance that must read the
        // values back from the file.
        first.close()

        // A new database over the same file, as after a restart of the app.
        val reopened = open()
        val store = RoomPreferenceDataStore(reopened.keyValuePairDao())
        Values(store).apply {
            assertEquals(42L, selected)
            assertEquals("global", mode)
            assertEquals(true, started)
            assertEquals(7, count)
            assertEquals(setOf("a.b", "c.d"), apps)
        }
        // fromJson has to rebuild the account from the stored string; the token alone is compared.
        assertEquals("t1", ManualAccount.fromJson(store.getString("manual_account")).userToken)
        reopened.close()
    }

    @Test
    fun settingsReadBackWhatTheyWrite() {
        Settings.vpnMode = "global"
        Settings.perAppProxyMode = Settings.PER_APP_PROXY_INCLUDE
        Settings.manualAccount = ManualAccount(userUuid = "u1", userLoggedIn = true, userToken = "t1")
        assertEquals("global", Settings.vpnMode)
        assertEquals(Settings.PER_APP_PROXY_INCLUDE, Settings.perAppProxyMode)
        assertEquals("t1", Settings.manualAccount.userToken)
    }

    @Test
    fun accountJsonWithMissingKeysTakesDefaults() {
        // Only userUuid is present, so equality with AutoAccount(userUuid = "x") shows every other
        // field falls back to its constructor default.
        Settings.dataStore.putString("auto_account", """{"userUuid":"x"}""")
        assertEquals(AutoAccount(userUuid = "x"), Settings.autoAccount)
        // Text that is not JSON must give a default ManualAccount instead of an exception.
        Settings.dataStore.putString("manual_account", "not json")
        assertEquals(ManualAccount(), Settings.manualAccount)
    }

    @Test
    fun rebuildServiceModeNeedsATunInbound() = runBlocking {
        val dir = RuntimeEnvironment.getApplication().filesDir
        // Each call writes the config to a new file named by nanoTime, creates a profile pointing
        // at it, selects it and reports whether rebuildServiceMode chose vpn; a null config leaves
        // the file missing.
        suspend fun select(config: String?): Boolean {
            val file = java.io.File(dir, "mode_${System.nanoTime()}.json")
            if (config != null) file.writeText(config)
            val profile = ProfileManager.create(Profile(name = "p", typed = TypedProfile().apply { path = file.path }))
            Settings.selectedProfile = profile.id
            Settings.rebuildServiceMode()
            return Settings.serviceMode == "vpn"
        }
        // A tun inbound anywhere in the list gives vpn; no tun inbound, truncated JSON and a
        // missing file all give something other than vpn.
        assertEquals(true, select("""{"inbounds":[{"type":"mixed"},{"type":"tun"}]}"""))
        assertEquals(false, select("""{"inbounds":[{"type":"mixed"}]}"""))
        assertEquals(false, select("""{"inbounds":[{"type":"tun"}"""))
        assertEquals(false, select(null))
    }
}
