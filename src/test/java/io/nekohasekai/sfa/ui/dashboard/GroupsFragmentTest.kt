/*
 * Runs a real core on the two-group config and opens the groups screen from settings. It then
 * checks that a selector group takes a tapped item, that a urltest group ignores taps, that the
 * URL test fills in latencies, and that the screen empties when the core stops. The core and the
 * activity start in field initializers, so each test gets its own pair, and tearDown takes down
 * the activity before the core.
 */
package io.nekohasekai.sfa.ui.dashboard

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.ui.Screens.groupsConfig
import io.nekohasekai.sfa.ui.Screens.launchMain
import io.nekohasekai.sfa.ui.Screens.rows
import io.nekohasekai.sfa.ui.Screens.startCore
import io.nekohasekai.sfa.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupsFragmentTest {

    private val core = startCore(groupsConfig())
    private val main = launchMain()

    @After
    fun tearDown() {
        main.pause().stop().destroy()
        core.destroy()
    }

    @Test
    fun pickAnItemAndRunTheUrlTest() {
        val activity = main.get()
        activity.showDestination(R.id.navigation_settings)
        activity.findViewById<View>(R.id.configureOverridesButton).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is GroupsFragment }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        val list = screen.findViewById<RecyclerView>(R.id.container)
        // Every helper lays the list out again on each call, so it sees the rows as they are at
        // that moment.
        fun group(tag: String) = list.rows().firstOrNull { it.findViewById<TextView>(R.id.groupName).text == tag }
        fun selected(tag: String) = group(tag)?.findViewById<TextInputLayout>(R.id.group_selected)?.editText?.text.toString()
        fun items(tag: String) = group(tag)!!.findViewById<RecyclerView>(R.id.itemList).rows()
            .associateBy { it.findViewById<TextView>(R.id.item_name).text.toString() }
        // The groups arrive from the core asynchronously, so their rows appear some time after the
        // screen opens.
        waitUntil { group("proxy") != null && group("auto") != null }
        assertEquals("a", selected("proxy"))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.statusText).visibility)

        items("proxy").getValue("b").performClick()
        waitUntil { selected("proxy") == "b" }
        assertEquals(View.VISIBLE, items("proxy").getValue("b").findViewById<View>(R.id.selected_view).visibility)
        assertEquals(View.GONE, items("proxy").getValue("a").findViewById<View>(R.id.selected_view).visibility)

        // A urltest group picks by itself: tapping its items selects nothing.
        items("auto").getValue("b").performClick()
        // The pause gives a tap that was wrongly applied time to take effect before checking that
        // the selection is still a.
        Thread.sleep(200)
        waitUntil { selected("auto") == "a" }

        group("proxy")!!.findViewById<View>(R.id.urlTestButton).performClick()
        // Each item status ending in " ms" means every item got a delay result.
        waitUntil { items("proxy").values.all { it.findViewById<TextView>(R.id.item_status).text.endsWith(" ms") } }

        BoxService.stop()
        // Once the core stops, the list must have no rows and the status text must be shown.
        waitUntil { screen.findViewById<View>(R.id.statusText).visibility == View.VISIBLE && list.rows().isEmpty() }
    }
}
