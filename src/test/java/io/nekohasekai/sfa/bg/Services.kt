/*
 * Helpers shared by the service tests. selectProfile stores and selects a profile whose file holds
 * the given config. createProxyService builds the service and registers its binder, so it must run
 * before any client binds. Recorder collects what that client hears.
 */
package io.nekohasekai.sfa.bg

import android.content.ComponentName
import android.content.Intent
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.settleMainLooper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Selects a new profile whose config file holds [config] (no file when null), in proxy mode. */
fun selectProfile(config: String?) = runBlocking {
    // nanoTime keeps each file distinct; with a null config the path names a file that is never
    // written.
    val file = File(RuntimeEnvironment.getApplication().filesDir, "svc_${System.nanoTime()}.json")
    if (config != null) file.writeText(config)
    // create returns the stored profile, and its generated id becomes the selection.
    Settings.selectedProfile = ProfileManager.create(Profile(name = "p", typed = TypedProfile().apply { path = file.path })).id
    Settings.serviceMode = "normal"
    settleMainLooper()
}

/** Creates the proxy service, as binding with BIND_AUTO_CREATE does, and hands its binder to bindService. */
fun createProxyService(): ServiceController<ProxyService> {
    val app = RuntimeEnvironment.getApplication()
    val intent = Intent(app, ProxyService::class.java)
    val controller = Robolectric.buildService(ProxyService::class.java, intent).create()
    // Registered by component, so every bind to ProxyService receives this controller's binder
    // instead of creating another service.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), controller.get().onBind(intent))
    return controller
}

/** Records what a bound client hears. */
class Recorder : ServiceConnection.Callback {
    val statuses = mutableListOf<Status>()
    /**
     * Only the latest alert is kept; null means none was heard.
     */
    var alert: Alert? = null
    override fun onServiceStatusChanged(status: Status) {
        statuses += status
    }
    override fun onServiceAlert(type: Alert, message: String?) {
        alert = type
    }
}
