/*
 * Binds to the service class chosen by Settings. Once the binder arrives, it reports the current
 * status to the callback and, if register is set, registers the callback for later changes.
 * reconnect unbinds and binds again, which also picks up a change of service class. When the
 * service goes away, the callback is told Stopped.
 */
package io.nekohasekai.sfa.bg

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings

/**
 * Binds to the service of the current mode. With register, the callback hears every status change
 * and alert; without it, only the status found on connecting.
 */
class ServiceConnection(
    private val context: Context,
    private val callback: Callback,
    private val register: Boolean = true,
) : android.content.ServiceConnection {

    interface Callback {
        fun onServiceStatusChanged(status: Status)
        fun onServiceAlert(type: Alert, message: String?) {}
    }

    private var binder: ServiceBinder? = null
    private var bound = false

    /**
     * Reports Stopped whenever no binder is held, both before connecting and after a disconnect.
     */
    val status: Status get() = binder?.getStatus() ?: Status.Stopped

    fun connect() {
        val intent = Intent(context, Settings.serviceClass())
        // bound records whether bindService succeeded, so disconnect unbinds only a binding that
        // exists.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect() {
        binder?.unregister(callback)
        binder = null
        if (bound) {
            // runCatching absorbs the IllegalArgumentException that unbindService throws for a
            // connection the system does not know.
            runCatching { context.unbindService(this) }
            bound = false
        }
    }

    fun reconnect() {
        disconnect()
        connect()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A binder that is not a ServiceBinder is ignored, and status stays Stopped.
        val binder = service as? ServiceBinder ?: return
        this.binder = binder
        if (register) binder.register(callback)
        callback.onServiceStatusChanged(binder.getStatus())
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        binder?.unregister(callback)
        binder = null
        callback.onServiceStatusChanged(Status.Stopped)
    }
}
