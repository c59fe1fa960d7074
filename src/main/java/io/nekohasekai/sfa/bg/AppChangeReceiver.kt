/*
 * Handles a package-added broadcast by changing the per-app proxy list. When per-app proxy is on,
 * a fresh install is added to the list or removed from it, according to the stored
 * update-on-change choice.
 */
package io.nekohasekai.sfa.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.nekohasekai.sfa.constant.PerAppProxyUpdateType
import io.nekohasekai.sfa.database.Settings

/**
 * Adds a newly installed app to the per-app proxy list, or leaves it out, as the per-app proxy
 * settings say.
 */
class AppChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_PACKAGE_ADDED) return
        // An update of an installed app is not a new app.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
        // The data URI of a package broadcast has the form package:name, and its scheme-specific
        // part is the package name. A broadcast without data is ignored.
        val packageName = intent.data?.schemeSpecificPart ?: return
        if (Settings.perAppProxyMode == Settings.PER_APP_PROXY_DISABLED) return
        val list = Settings.perAppProxyList
        // valueOf throws IllegalArgumentException if the stored string matches no
        // PerAppProxyUpdateType name.
        when (PerAppProxyUpdateType.valueOf(Settings.perAppProxyUpdateOnChange)) {
            PerAppProxyUpdateType.Select -> Settings.perAppProxyList = list + packageName
            PerAppProxyUpdateType.Deselect -> Settings.perAppProxyList = list - packageName
            PerAppProxyUpdateType.Disabled -> {}
        }
    }
}
