/*
 * Runs one life of the core inside a host Service. onStartCommand sets the status to Starting,
 * shows a foreground notification and starts the core on an IO coroutine. startCore reads the
 * selected profile's config, starts a command server and then the core, and publishes Started.
 * Every stop (the close broadcast, stopService or a failed start step) ends in finishStop, which
 * closes the core and its clients, publishes Stopped and stops the host. The status LiveData is
 * shared with ServiceBinder, which gives it to bound clients.
 */
package io.nekohasekai.sfa.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CoreService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.ui.startServiceIntent
import io.nekohasekai.sfa.utils.CommandClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The work of the VPN and proxy services: runs the selected profile's config in the core, keeps
 * the command server that status, log and group clients read, and publishes the service status
 * to bound clients.
 */
class BoxService(private val service: Service) {

    companion object {
        private const val TAG = "BoxService"
        /**
         * stop sends this action only to this package, and the receiver for it is registered as
         * not exported.
         */
        const val ACTION_SERVICE_CLOSE = "io.nekohasekai.sfa.SERVICE_CLOSE"
        private const val CHANNEL_ID = "service"
        private const val NOTIFICATION_ID = 1

        fun start() {
            startServiceIntent(Intent(Application.application, Settings.serviceClass()))
        }

        fun stop() {
            Application.application.sendBroadcast(
                Intent(ACTION_SERVICE_CLOSE).setPackage(Application.application.packageName)
            )
        }
    }

    /**
     * Starts at Stopped. onStartCommand and stopService read it to refuse a second start, or a
     * stop of a core that is not running.
     */
    private val status = MutableLiveData(Status.Stopped)
    private val binder = ServiceBinder(status)
    private var commandServer: CommandServer? = null
    private var coreService: CoreService? = null
    /**
     * Makes sure the receiver is registered once per host and unregistered only if it was
     * registered.
     */
    private var receiverRegistered = false

    /** With dynamic notification on, reads the status figures that the notification shows. */
    private var statusClient: CommandClient? = null
    private val statusHandler = object : CommandClient.Handler {
        override fun updateStatus(status: StatusMessage) {
            // Once closeCore has cleared coreService, a late status message no longer replaces the
            // notification.
            if (coreService == null) return
            showNotification("↑ ${Libbox.formatBytes(status.uplink)}/s ↓ ${Libbox.formatBytes(status.downlink)}/s")
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_SERVICE_CLOSE) stopService()
        }
    }

    fun onStartCommand(): Int {
        // Any status other than Stopped means a run is already under way, so a repeated start
        // command changes nothing.
        if (status.value != Status.Stopped) return Service.START_NOT_STICKY
        binder.publish(Status.Starting)
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(
                service, receiver, IntentFilter(ACTION_SERVICE_CLOSE), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            receiverRegistered = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Application.notification.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        showNotification(service.getString(R.string.status_starting))
        // startCore does file and core work off the main thread. onStartCommand returns at once,
        // with the status still Starting.
        GlobalScope.launch(Dispatchers.IO) {
            startCore()
        }
        return Service.START_NOT_STICKY
    }

    private suspend fun startCore() {
        val profile = ProfileManager.get(Settings.selectedProfile)
        // A missing profile, an unreadable file and a blank file all end in EmptyConfiguration.
        val content = profile?.let { runCatching { File(it.typed.path).readText() }.getOrNull() }
        if (content.isNullOrBlank()) {
            stopAndAlert(Alert.EmptyConfiguration, null)
            return
        }
        // The command server is started and stored before the core is created. Every later failure
        // goes through finishStop, whose closeCore also closes this server.
        val server = Libbox.newCommandServer(300)
        try {
            server.start()
        } catch (e: Exception) {
            stopAndAlert(Alert.StartCommandServer, e.message)
            return
        }
        commandServer = server
        Libbox.setMemoryLimit(!Settings.disableMemoryLimit)
        val core = try {
            Libbox.newService(content)
        } catch (e: Exception) {
            stopAndAlert(Alert.CreateService, e.message)
            return
        }
        try {
            core.start()
        } catch (e: Exception) {
            stopAndAlert(Alert.StartService, e.message)
            return
        }
        // Only a core whose start returned is stored and attached to the command server.
        coreService = core
        server.setService(core)
        server.writeMessage("profile ${profile!!.name} started")
        Settings.startedByUser = true
        showNotification(service.getString(R.string.status_started))
        if (Settings.dynamicNotification) {
            statusClient = CommandClient(GlobalScope, CommandClient.ConnectionType.Status, statusHandler).also { it.connect() }
        }
        binder.publish(Status.Started)
    }

    private fun showNotification(text: String) {
        val notification = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(service.getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
        // Calling startForeground again with the same id replaces the shown notification, which is
        // how the text is updated.
        service.startForeground(NOTIFICATION_ID, notification)
    }

    /**
     * The order matters. The status client closes first, then the server is detached from the core
     * before the core closes, and the server closes last. Each field is nulled, so a second call
     * does nothing.
     */
    private fun closeCore() {
        statusClient?.disconnect()
        statusClient = null
        commandServer?.setService(null)
        coreService?.close()
        coreService = null
        commandServer?.close()
        commandServer = null
    }

    /**
     * A failed start reaches bound clients as an alert, then stops the host the same way a normal
     * stop does.
     */
    private fun stopAndAlert(type: Alert, message: String?) {
        Log.e(TAG, "service error $type: $message")
        binder.alert(type, message)
        finishStop()
    }

    fun stopService() {
        // Only a Started core can be stopped; a request made during Starting is dropped.
        if (status.value != Status.Started) return
        binder.publish(Status.Stopping)
        GlobalScope.launch(Dispatchers.IO) {
            // Only this path clears startedByUser; a failed start through stopAndAlert leaves it
            // as it was.
            Settings.startedByUser = false
            finishStop()
        }
    }

    private fun finishStop() {
        closeCore()
        binder.publish(Status.Stopped)
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }

    fun onBind(): IBinder = binder

    /**
     * Runs whenever the host is destroyed, even without a stop, so the core and server are closed
     * here too.
     */
    fun onDestroy() {
        if (receiverRegistered) {
            service.unregisterReceiver(receiver)
            receiverRegistered = false
        }
        closeCore()
    }
}
