package io.nekohasekai.sfa.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.bg.ProxyService
import io.nekohasekai.sfa.bg.ServiceBinder
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Helpers for the screen tests: waiting on the app's threads, the running core, and what views show. */
object Screens {

    /** Runs the main looper until the condition holds, while IO coroutines and the panel stand-in work. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A config with a selector and a urltest group over two servers at the panel stand-in's port. */
    fun groupsConfig(): String {
        val port = java.net.URI(Panel.url).port
        fun server(tag: String) =
            """{"type":"shadowsocks","tag":"$tag","server":"127.0.0.1","server_port":$port,"method":"aes-256-gcm","password":"p"}"""
        return """{"inbounds":[{"type":"mixed","tag":"mixed-in"}],"outbounds":[
            {"type":"selector","tag":"proxy","outbounds":["a","b"],"default":"a"},
            {"type":"urltest","tag":"auto","outbounds":["a","b"]},
            ${server("a")},${server("b")},{"type":"direct","tag":"direct"}]}"""
    }

    /**
     * Selects a profile holding the config and starts the proxy service on it as the app does,
     * its binder handed to whoever binds the service (MainActivity), and waits for Started.
     */
    fun startCore(config: String): ServiceController<ProxyService> {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "screens_${System.nanoTime()}.json").apply { writeText(config) }
        val profile = runBlocking {
            ProfileManager.create(Profile(name = "screens", typed = TypedProfile().apply { path = file.path }))
        }
        Settings.selectedProfile = profile.id
        Settings.serviceMode = "normal"
        val controller = Robolectric.buildService(ProxyService::class.java).create()
        val binder = controller.get().onBind(Intent()) as ServiceBinder
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
        controller.startCommand(0, 0)
        waitUntil("service started") { binder.getStatus() == Status.Started }
        return controller
    }

    /** MainActivity against the panel stand-in, its launch ad closed and no update check at start. */
    fun launchMain(): ActivityController<MainActivity> {
        Panel.use()
        Settings.checkUpdateEnabled = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        MainActivity.LaunchAdBridge.closeLaunchAd(controller.get())
        return controller
    }

    /** Lays the list out at a phone's size and gives the rows it shows. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** The texts of the visible text views under the view, in layout order. */
    fun View.texts(): List<String> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
