/*
 * Helpers that let tests drive Robolectric's main looper while app work runs on other threads.
 */
package io.nekohasekai.sfa

import android.os.Looper
import io.nekohasekai.sfa.database.Settings
import org.robolectric.Shadows.shadowOf

/** Opens Settings and runs the main looper. */
fun settleMainLooper() {
    // The value is unused; only the read matters.
    Settings.deviceId
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [condition] holds, while the app's IO coroutines work. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Checked only after a failed condition, so a condition that holds at the deadline still
        // passes; otherwise it throws IllegalStateException("timed out"), and the 10 ms sleep
        // leaves time for IO threads.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
