/*
 * Tests the background update of remote profiles against the panel server. remote publishes
 * content at /profiles/<name>.json and creates a remote profile whose own file holds "{}", so a
 * file still reading "{}" afterwards means no update was saved. The first test runs the scheduled
 * work over a fresh, a failing and a due profile. The second calls update directly on a copy that
 * a rename has since made out of date.
 */
package io.nekohasekai.sfa.bg

import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.settleMainLooper
import io.nekohasekai.sfa.waitUntil
import androidx.work.WorkManager
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpdateProfileWorkTest {

    private suspend fun remote(name: String, content: String, lastUpdated: Date, autoUpdate: Boolean): Profile {
        Panel.server.setProfile(name, content)
        // "{}" marks the local copy as not yet fetched.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "$name.json").apply { writeText("{}") }
        return ProfileManager.create(Profile(name = name, order = ProfileManager.nextOrder(), typed = TypedProfile().apply {
            path = file.path
            type = TypedProfile.Type.Remote
            remoteURL = "${Panel.url}/profiles/$name.json"
            this.autoUpdate = autoUpdate
            autoUpdateInterval = 15
            this.lastUpdated = lastUpdated
        }))
    }

    @Test
    fun aDueRemoteProfileIsFetchedAndSavedAndAFreshOneOrAFailedFetchIsLeft(): Unit = runBlocking {
        settleMainLooper()
        val panel = Panel.use()
        // The nanoTime tag makes the content unique, so a matching file proves it came from this
        // fetch.
        val content = """{"outbounds":[{"type":"direct","tag":"t${System.nanoTime()}"}]}"""
        suspend fun remote(name: String, lastUpdated: Date) = remote(name, content, lastUpdated, autoUpdate = true)
        // The work goes through the profiles in their order: the fresh one comes before the due one.
        val fresh = remote("fresh${System.nanoTime()}", Date())
        // An HTTP error reply is no config: the profile keeps its own.
        val failing = remote("failing${System.nanoTime()}", Date(0))
        // Only the next request for this path gets the 503 answer.
        panel.failNext("/profiles/${failing.name}.json", 503, "unavailable")
        val due = remote("due${System.nanoTime()}", Date(0))
        // A schedule left by an earlier test would wait for its next period: start from none.
        UpdateProfileWork.reconfigureUpdater()
        // .result.get() blocks until the cancellation is done, so the second reconfigure schedules
        // from nothing.
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().result.get()
        UpdateProfileWork.reconfigureUpdater()
        waitUntil(20_000) { File(due.typed.path).readText() == content }
        // Profiles are handled in their order, so once the due one is written the fresh and
        // failing ones have had their turn.
        assertEquals("{}", File(fresh.typed.path).readText())
        assertEquals("{}", File(failing.typed.path).readText())
        // Deleting them keeps later update runs from going through these profiles.
        ProfileManager.delete(failing)
        ProfileManager.delete(due)
        ProfileManager.delete(fresh)
    }

    @Test
    fun anUpdateKeepsARenameSavedDuringItsFetch(): Unit = runBlocking {
        settleMainLooper()
        val name = "renamed${System.nanoTime()}"
        // The profile as the work loaded it, before the edit screen saved a new name.
        val loaded = remote(name, """{"outbounds":[]}""", Date(0), autoUpdate = false)
        // The stored copy is renamed while loaded keeps the old name, as if the rename were saved
        // during a fetch.
        ProfileManager.update(ProfileManager.get(loaded.id)!!.apply { this.name = "$name new" })
        UpdateProfileWork.update(loaded)
        val stored = ProfileManager.get(loaded.id)!!
        assertEquals("$name new", stored.name)
        // The equal times mean update also wrote the new time into the loaded object, and it is no
        // longer the epoch.
        assertEquals(loaded.typed.lastUpdated, stored.typed.lastUpdated)
        assertNotEquals(Date(0), stored.typed.lastUpdated)
        ProfileManager.delete(stored)
    }
}
