/*
 * Wraps the profile DAO in suspend calls that run on the IO dispatcher, and pairs each profile row
 * with a config file under filesDir/configs. The database is built lazily on first use, and a
 * schema mismatch drops all profiles instead of failing. Creating a profile writes its file first,
 * then inserts the row, and may select the profile and reschedule remote updates.
 */
package io.nekohasekai.sfa.database

import androidx.room.Room
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.bg.UpdateProfileWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The profiles of the app, kept in their own Room database; a profile's config lives in the file
 * at its typed.path.
 */
object ProfileManager {

    private val instance by lazy {
        // Creates the databases directory first, so that the database file can be created in it.
        Application.application.getDatabasePath("profiles.db").parentFile?.mkdirs()
        Room.databaseBuilder(Application.application, ProfileDatabase::class.java, "profiles.db")
            .fallbackToDestructiveMigration()
            .setQueryExecutor(Dispatchers.IO.asExecutor())
            .build()
    }

    private val dao get() = instance.profileDao()

    /**
     * With rows at orders 0 to 4 the next order is 5; an empty table gives 0.
     */
    suspend fun nextOrder(): Long = withContext(Dispatchers.IO) { dao.nextOrder() ?: 0L }

    /**
     * Before any row has ever been inserted, the first file is named 1.json.
     */
    suspend fun nextFileID(): Long = withContext(Dispatchers.IO) { dao.nextFileID() ?: 1L }

    suspend fun get(id: Long): Profile? = withContext(Dispatchers.IO) { dao.get(id) }

    suspend fun create(profile: Profile): Profile = withContext(Dispatchers.IO) {
        profile.id = dao.insert(profile)
        profile
    }

    /**
     * Saves [config] as the file of a new profile and creates it; the first profile becomes the
     * selected one, and a remote one joins the auto-update schedule.
     */
    suspend fun create(name: String, typed: TypedProfile, config: String): Profile {
        withContext(Dispatchers.IO) {
            val directory = File(Application.application.filesDir, "configs").also { it.mkdirs() }
            val file = File(directory, "${nextFileID()}.json")
            file.writeText(config)
            typed.path = file.path
        }
        val profile = create(Profile(name = name, order = nextOrder(), typed = typed))
        // -1 means nothing is selected, and only then does the new profile become the selected
        // one.
        if (Settings.selectedProfile == -1L) Settings.selectedProfile = profile.id
        if (typed.type == TypedProfile.Type.Remote) UpdateProfileWork.reconfigureUpdater()
        return profile
    }

    suspend fun update(profile: Profile): Int = withContext(Dispatchers.IO) { dao.update(profile) }

    /** Changes the stored row of [id] and saves it in one transaction, so no other save comes between. */
    suspend fun update(id: Long, change: (Profile) -> Unit): Int = withContext(Dispatchers.IO) {
        // Returns 0 without calling change when no row has the id; otherwise it returns the row
        // count from the DAO update.
        instance.runInTransaction<Int> { dao.get(id)?.let { change(it); dao.update(it) } ?: 0 }
    }

    suspend fun update(profiles: List<Profile>): Int = withContext(Dispatchers.IO) { dao.update(profiles) }

    suspend fun delete(profile: Profile): Int = withContext(Dispatchers.IO) {
        // The config file is removed before the row. Its result is ignored, so a missing file does
        // not stop the delete.
        File(profile.typed.path).delete()
        dao.delete(profile)
    }

    suspend fun list(): List<Profile> = withContext(Dispatchers.IO) { dao.list() }
}
