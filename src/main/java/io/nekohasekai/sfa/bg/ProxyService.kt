/*
 * Hosts a BoxService in a plain Service. Start commands, binds and destruction are passed to it,
 * and it decides the sticky mode and the binder that clients get.
 */
package io.nekohasekai.sfa.bg

import android.app.Service
import android.content.Intent

/** The service of the "normal" mode: the core runs without a VPN interface. */
class ProxyService : Service() {
    private val service = BoxService(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = service.onStartCommand()

    override fun onBind(intent: Intent) = service.onBind()

    override fun onDestroy() {
        service.onDestroy()
        super.onDestroy()
    }
}
