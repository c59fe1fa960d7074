/*
 * Checks the log screen of the main window against a running core. The test waits for the core's
 * startup line and checks that the status text is hidden. It then selects outbounds through a
 * standalone command client and expects each selection to appear as the newest log line. The core
 * starts before the activity is launched, since both are field initializers, and tearDown destroys
 * them in the reverse order.
 */
package io.nekohasekai.sfa.ui.main

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.ui.Screens.groupsConfig
import io.nekohasekai.sfa.ui.Screens.launchMain
import io.nekohasekai.sfa.ui.Screens.rows
import io.nekohasekai.sfa.ui.Screens.startCore
import io.nekohasekai.sfa.ui.Screens.texts
import io.nekohasekai.sfa.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogFragmentTest {

    private val core = startCore(groupsConfig())
    private val main = launchMain()

    @After
    fun tearDown() {
        main.pause().stop().destroy()
        core.destroy()
    }

    @Test
    fun showsTheCoreLinesAsTheyComeAndClearsThem() {
        val activity = main.get()
        activity.showDestination(R.id.navigation_log)
        val log = activity.findViewById<RecyclerView>(R.id.logView)
        // Flattens the texts of every row shown into one list, and reads it again on each poll.
        fun lines() = log.rows().flatMap { it.texts() }
        waitUntil { "profile p started" in lines() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.statusText).visibility)

        Libbox.newStandaloneCommandClient().selectOutbound("proxy", "b")
        waitUntil { lines().last() == "outbound/proxy: selected b" }

        activity.findViewById<View>(R.id.fab).performClick()
        // After the clear, the next selection must be the only line, so no line from before the
        // clear may come back.
        waitUntil { lines().isEmpty() }
        Libbox.newStandaloneCommandClient().selectOutbound("proxy", "a")
        waitUntil { lines() == listOf("outbound/proxy: selected a") }
    }
}
