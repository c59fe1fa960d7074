/*
 * Keeps remote profiles current through one unique periodic WorkManager job. reconfigureUpdater
 * schedules the job at the shortest auto-update interval among remote profiles. Each doWork run
 * checks every profile against its own interval before calling update. update downloads the
 * config, checks it with the core, writes the file, then records the time in the database.
 */
package io.nekohasekai.sfa.bg

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.utils.HTTPClient
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Fetches the remote profiles whose auto-update is on, each when its interval has passed, and
 * saves the new content.
 */
class UpdateProfileWork(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "UpdateProfileWork"
        private const val WORK_NAME = "UpdateProfile"

        /** Schedules the work at the shortest interval of the auto-updated profiles, or cancels it. */
        suspend fun reconfigureUpdater() {
            // Started here when no start-up provider did it before.
            if (!WorkManager.isInitialized()) {
                WorkManager.initialize(Application.application, Configuration.Builder().build())
            }
            val workManager = WorkManager.getInstance(Application.application)
            val intervals = ProfileManager.list()
                .filter { it.typed.type == TypedProfile.Type.Remote && it.typed.autoUpdate }
                .map { it.typed.autoUpdateInterval.toLong() }
            if (intervals.isEmpty()) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            // WorkManager runs periodic work at most every 15 minutes.
            val interval = intervals.min().coerceAtLeast(15)
            // With intervals of 60 and 10, the minimum is 10 and the floor makes it 15. doWork
            // then fetches the 60-minute profile only after its own hour has passed.
            val request = PeriodicWorkRequestBuilder<UpdateProfileWork>(interval, TimeUnit.MINUTES).build()
            // UPDATE changes the period of the job already enqueued, instead of replacing that job
            // or ignoring the new request.
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        /**
         * Fetches a remote profile's config from its URL now and saves it; only the time of the
         * update goes onto the stored row, so an edit saved during the fetch is kept.
         */
        suspend fun update(profile: Profile) {
            val typed = profile.typed
            // use closes the client even when getString throws. The exception passes to the
            // caller, and doWork catches it.
            val content = HTTPClient().use { it.getString(typed.remoteURL) }
            // checkConfig throws on an invalid config before the file is written, so a bad
            // download leaves the old file as it was.
            Libbox.checkConfig(content)
            File(typed.path).writeText(content)
            typed.lastUpdated = Date()
            // If the row was deleted during the fetch, ProfileManager.update finds no row and
            // writes nothing.
            ProfileManager.update(profile.id) { it.typed.lastUpdated = typed.lastUpdated }
        }
    }

    override suspend fun doWork(): Result {
        var failed = false
        // One timestamp serves the whole run, so every profile is compared against the same
        // moment.
        val now = System.currentTimeMillis()
        for (profile in ProfileManager.list()) {
            val typed = profile.typed
            if (typed.type != TypedProfile.Type.Remote || !typed.autoUpdate) continue
            // A never-updated profile has lastUpdated of Date(0), so the difference is large and
            // the profile is fetched on the first run.
            if (now - typed.lastUpdated.time < TimeUnit.MINUTES.toMillis(typed.autoUpdateInterval.toLong())) continue
            try {
                update(profile)
            } catch (e: Exception) {
                Log.e(TAG, "update profile ${profile.name}", e)
                failed = true
            }
        }
        // One failed profile makes the whole run retry. Profiles already updated in it are skipped
        // next time, because their interval has not yet passed.
        return if (failed) Result.retry() else Result.success()
    }
}
