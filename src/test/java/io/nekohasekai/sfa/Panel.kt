/*
 * Keeps one server for the whole JVM run. url starts it lazily on first read, so use() starts it.
 * The port comes from the sfa.panel_port system property, or 0 when that is unset.
 */
package io.nekohasekai.sfa

import io.nekohasekai.sfa.database.Settings
import panelserver.PanelServer

/**
 * The panel stand-in that every test talks to, started once for the run on the port that the
 * build reserved (the app's DNS-over-HTTPS and public-IP lookups point there too).
 */
object Panel {
    val server = PanelServer()
    val url: String by lazy { server.start(Integer.getInteger("sfa.panel_port", 0)) }

    /** Points the app's API at the stand-in. */
    fun use(): PanelServer {
        Settings.apiBaseUrl = url
        return server
    }
}
