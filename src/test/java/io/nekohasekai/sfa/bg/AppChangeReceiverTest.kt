/*
 * Checks how the registered package receiver edits the per-app proxy list. install sets include
 * mode, an update rule and a starting list. It then broadcasts ACTION_PACKAGE_ADDED for package
 * x.y, runs the main looper so the receiver has run, and returns the stored list.
 */
package io.nekohasekai.sfa.bg

import android.content.Intent
import android.net.Uri
import io.nekohasekai.sfa.constant.PerAppProxyUpdateType
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.settleMainLooper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppChangeReceiverTest {

    /** Sends the system's broadcast for an installed app to the receiver that the app's start registered. */
    private fun install(update: PerAppProxyUpdateType, list: Set<String>, replacing: Boolean = false): Set<String> {
        Settings.perAppProxyMode = Settings.PER_APP_PROXY_INCLUDE
        Settings.perAppProxyUpdateOnChange = update.value()
        Settings.perAppProxyList = list
        // The package: URI carries the installed package's name, x.y.
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x.y")).putExtra(Intent.EXTRA_REPLACING, replacing)
        )
        // The receiver runs on the main looper, so the list is read only after idling it.
        settleMainLooper()
        return Settings.perAppProxyList
    }

    @Test
    fun aNewAppIsSelectedOrDeselectedAsTheSettingSays() {
        // Select adds x.y to {a.b}, giving {a.b, x.y}; Deselect removes it from {a.b, x.y},
        // leaving {a.b}.
        assertEquals(setOf("a.b", "x.y"), install(PerAppProxyUpdateType.Select, setOf("a.b")))
        assertEquals(setOf("a.b"), install(PerAppProxyUpdateType.Deselect, setOf("a.b", "x.y")))
        // An update of an app that is already installed changes nothing.
        assertEquals(setOf("a.b"), install(PerAppProxyUpdateType.Select, setOf("a.b"), replacing = true))
    }
}
