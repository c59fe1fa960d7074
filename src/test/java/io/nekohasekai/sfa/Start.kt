/*
 * A printer, not a check: it asserts nothing. start builds MainActivity through create, start and
 * resume, then advances the main looper's clock six seconds so delayed posted work such as the
 * launch countdown runs. It then walks the window's decor view depth-first and prints one line per
 * visible tab bar, web page or non-blank text.
 */
package io.nekohasekai.sfa

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.nekohasekai.sfa.ui.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the program as its host does: Robolectric builds the Application and launches
 * MainActivity, with the core stand-in and Settings.apiBaseUrl at the panel stand-in, then
 * prints what the screen holds. Run with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Panel.use()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The launch ad shows first and closes after its countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        println("Screen of ${activity.javaClass.simpleName}:")
        print(activity.window.decorView, "  ")
    }

    private fun print(view: View, indent: String) {
        // An invisible or gone view hides its whole subtree too.
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is BottomNavigationView -> println(indent + "tabs: " + (0 until view.menu.size()).joinToString(" | ") {
                view.menu.getItem(it).let { item -> if (item.itemId == view.selectedItemId) "[${item.title}]" else "${item.title}" }
            })
            is WebView -> println(indent + "page: " + (shadowOf(view).lastLoadDataWithBaseURL?.baseUrl ?: shadowOf(view).lastLoadedUrl))
            is TextView -> if (view.text.isNotBlank()) println(indent + "text: " + view.text)
            is ViewGroup -> for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
        }
    }
}
