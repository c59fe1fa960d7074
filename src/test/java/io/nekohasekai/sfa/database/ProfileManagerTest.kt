/*
 * Takes two profiles through create, update and delete. Profiles made with nextOrder list in
 * creation order, and lowering an order moves a profile ahead. Fields survive storage, and
 * deleting removes both the row and its file without handing out its file id again. Other tests'
 * profiles may remain in the database, so the checks skip past them or filter them out.
 */
package io.nekohasekai.sfa.database

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileManagerTest {

    @Test
    fun profilesKeepOrderAndFileIdsThroughCreateUpdateAndDelete() = runBlocking {
        val dir = RuntimeEnvironment.getApplication().filesDir
        suspend fun create(name: String): Profile {
            // nextFileID names each profile's config file.
            val file = java.io.File(dir, "config_${ProfileManager.nextFileID()}.json").apply { writeText("{}") }
            return ProfileManager.create(Profile(name = name, order = ProfileManager.nextOrder(), typed = TypedProfile().apply {
                path = file.path
                type = TypedProfile.Type.Remote
                remoteURL = "http://127.0.0.1/$name"
            }))
        }
        val before = ProfileManager.list().size
        val first = create("first")
        val second = create("second")
        assertTrue(second.id > first.id)
        // The first profiles counted before this test are skipped, so only the two new ones are
        // compared.
        assertEquals(listOf("first", "second"), ProfileManager.list().drop(before).map { it.name })

        // An order below first's must put second ahead of first in the list.
        second.order = first.order - 1
        second.name = "renamed"
        ProfileManager.update(second)
        val read = ProfileManager.get(second.id)!!
        assertEquals("renamed", read.name)
        assertEquals(TypedProfile.Type.Remote, read.typed.type)
        assertEquals("http://127.0.0.1/second", read.typed.remoteURL)
        assertEquals(listOf("renamed", "first"), ProfileManager.list().map { it.name }.filter { it in setOf("renamed", "first") })

        val nextBeforeDelete = ProfileManager.nextFileID()
        ProfileManager.delete(second)
        assertNull(ProfileManager.get(second.id))
        // Deleting a profile also removes its config file.
        assertTrue(!java.io.File(second.typed.path).exists())
        // A deleted profile's file id is not given again.
        assertEquals(nextBeforeDelete, ProfileManager.nextFileID())
    }
}
