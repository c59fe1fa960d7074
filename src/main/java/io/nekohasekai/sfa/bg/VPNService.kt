/*
 * Hosts a BoxService inside the platform VpnService, and keeps a static reference to the live
 * instance so that other code can protect sockets. Binds with the VpnService interface action go
 * to the platform, and all others go to BoxService's binder. Revoking the VPN permission stops the
 * core.
 */
package io.nekohasekai.sfa.bg

import android.content.Intent
import android.net.VpnService
import java.net.Socket

/** The service of the "vpn" mode, for configs with a tun inbound. */
class VPNService : VpnService() {

    companion object {
        /**
         * Volatile, since protectSocket may run on threads other than the main thread that sets
         * this field.
         */
        @Volatile
        private var running: VPNService? = null

        /** Keeps the socket out of this VPN, so a probe reaches the server directly. */
        fun protectSocket(socket: Socket): Boolean = running?.protect(socket) ?: false
    }

    private val service = BoxService(this)

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = service.onStartCommand()

    override fun onBind(intent: Intent) =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else service.onBind()

    override fun onRevoke() {
        service.stopService()
    }

    override fun onDestroy() {
        running = null
        service.onDestroy()
        super.onDestroy()
    }
}
