package io.nekohasekai.sfa

import android.os.Looper
import io.nekohasekai.sfa.database.Settings
import org.robolectric.Shadows.shadowOf

/**
 * Opens Settings and runs the main looper. When Settings' Room database is first opened in the
 * JVM it binds its multi-instance invalidation service, and Robolectric answers a bind of an
 * unregistered service with onServiceConnected(null, null), which Room rejects: that one call
 * is let fail here, before a test registers its own service.
 */
fun settleMainLooper() {
    Settings.deviceId
    try {
        shadowOf(Looper.getMainLooper()).idle()
    } catch (e: NullPointerException) {
        if (e.stackTrace.none { "MultiInstanceInvalidationClient" in it.className }) throw e
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs the main looper until [condition] holds, while the app's IO coroutines work. */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
