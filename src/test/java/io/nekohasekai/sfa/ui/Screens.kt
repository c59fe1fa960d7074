/*
 * Shared helpers for the screen tests: a config with two proxy groups, a proxy core started on it,
 * MainActivity opened with its launch ad already closed, and two view helpers that lay out a
 * RecyclerView and collect visible text. startCore blocks until the core reports Started, so
 * callers can open screens that need a running core straight after it.
 */
package io.nekohasekai.sfa.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.bg.ProxyService
import io.nekohasekai.sfa.bg.ServiceBinder
import io.nekohasekai.sfa.bg.createProxyService
import io.nekohasekai.sfa.bg.selectProfile
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.waitUntil
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Helpers for the screen tests: the running core, MainActivity, and what views show. */
object Screens {

    /** A config with a selector and a urltest group over two servers at the panel stand-in's port. */
    fun groupsConfig(): String {
        // Both servers point at the Panel server's port, so a URL test of either one reaches a
        // socket that is listening.
        val port = java.net.URI(Panel.url).port
        fun server(tag: String) =
            """{"type":"shadowsocks","tag":"$tag","server":"127.0.0.1","server_port":$port,"method":"aes-256-gcm","password":"p"}"""
        return """{"inbounds":[{"type":"mixed","tag":"mixed-in"}],"outbounds":[
            {"type":"selector","tag":"proxy","outbounds":["a","b"],"default":"a"},
            {"type":"urltest","tag":"auto","outbounds":["a","b"]},
            ${server("a")},${server("b")},{"type":"direct","tag":"direct"}]}"""
    }

    /** Starts the proxy service on a profile holding the config, as the app does, and waits for Started. */
    fun startCore(config: String): ServiceController<ProxyService> {
        selectProfile(config)
        val controller = createProxyService()
        // The binder is taken before startCommand so the status can be polled from the start.
        val binder = controller.get().onBind(Intent()) as ServiceBinder
        controller.startCommand(0, 0)
        waitUntil { binder.getStatus() == Status.Started }
        return controller
    }

    /** MainActivity against the panel stand-in, its launch ad closed and no update check at start. */
    fun launchMain(): ActivityController<MainActivity> {
        Panel.use()
        // With the update check off before setup, no update popup can cover the screens under
        // test.
        Settings.checkUpdateEnabled = false
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Closing the ad straight away skips its countdown.
        MainActivity.LaunchAdBridge.closeLaunchAd(controller.get())
        return controller
    }

    /** Lays the list out at a phone's size and gives the rows it shows. */
    fun RecyclerView.rows(): List<View> {
        // An exact 1080 by 4000 measure and layout pass makes the list bind rows; only rows that
        // fit within 4000 pixels become children and are returned.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** The texts of the visible text views under the view, in layout order. */
    fun View.texts(): List<String> = when {
        // A hidden view ends the walk, so no text inside a GONE or INVISIBLE subtree is listed.
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }
}
