/*
 * A transparent entry point with two roles, chosen by the intent action. For
 * ACTION_CREATE_SHORTCUT it builds a shortcut whose intent relaunches this same activity with
 * ACTION_MAIN. It fills both the ShortcutManager result intent on API 26+ and the legacy shortcut
 * extras, then returns RESULT_OK and finishes. Any other launch connects through
 * ServiceConnection. The first status delivered to onServiceStatusChanged decides the toggle: a
 * started service is stopped and a stopped one is started, then the activity finishes. onDestroy
 * disconnects the connection.
 */
package io.nekohasekai.sfa.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.text.TextUtils
import android.util.Log
import androidx.core.graphics.drawable.IconCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Status

class ShortcutActivity : Activity(), ServiceConnection.Callback {

    /**
     * This activity is both the context and the callback, so status updates arrive in
     * onServiceStatusChanged.
     */
    private val connection = ServiceConnection(this, this, false)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.action == Intent.ACTION_CREATE_SHORTCUT) {
            // The shortcut targets this activity with ACTION_MAIN, so tapping it takes the else
            // branch of onCreate and toggles the service.
            val pinShortcutIntents = Intent(this, ShortcutActivity::class.java).setAction(Intent.ACTION_MAIN)
            var shortcutIntent: Intent?
            val intentsArg: Array<Intent> = arrayOf(pinShortcutIntents)
            val iconArg: IconCompat = IconCompat.createWithResource(resources, packageName, R.mipmap.ic_launcher)
            val shortLabelArg = getString(R.string.quick_toggle)
            val disabledMessageArg: String? = null
            val longLabelArg: String? = null
            if (TextUtils.isEmpty(shortLabelArg)) {
                throw IllegalArgumentException("Shortcut must have a non-empty label")
            }
            if (intentsArg.size == 0) {
                throw IllegalArgumentException("Shortcut must have an intent")
            }
            // On API 26+ the result intent comes from ShortcutManager. Below that it stays null
            // and is replaced by an empty Intent that carries only the legacy extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val shortcutManager = this.getSystemService(ShortcutManager::class.java)
                ShortcutHelper.prepareShortcutBuilder()
                val b: ShortcutInfo.Builder = ShortcutHelper.createShortcutBuilder(this)
                b.setShortLabel(shortLabelArg).setIntents(intentsArg)
                ShortcutHelper.setIcon(b, iconArg.toIcon(this))
                if (!TextUtils.isEmpty(longLabelArg)) {
                    ShortcutHelper.clearLongLabel(b)
                }
                if (!TextUtils.isEmpty(disabledMessageArg)) {
                    ShortcutHelper.clearDisabledMessage(b)
                }
                ShortcutHelper.resetRank(b)
                // API 29+ sets the long-lived flag on the builder. Earlier versions store it as an
                // "extraLongLived" extra instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    b.setLongLived(false)
                } else {
                    val extras = PersistableBundle()
                    extras.putBoolean("extraLongLived", false)
                    ShortcutHelper.setExtras(b, extras)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Zero means the shortcut is excluded from no surfaces.
                    b.setExcludedFromSurfaces(0)
                }
                shortcutIntent = shortcutManager!!.createShortcutResultIntent(b.build())
            } else {
                shortcutIntent = null
            }
            if (shortcutIntent == null) {
                shortcutIntent = Intent()
            }
            // EXTRA_SHORTCUT_INTENT takes the last intent in the array, which is the only one
            // here. The legacy name extra reuses the short label.
            val intent = shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentsArg[intentsArg.size - 1])
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, shortLabelArg)
            // Refresh the icon's resource id from its full resource name
            if (iconArg.mType == IconCompat.TYPE_RESOURCE) {
                // getResourceName returns "package:type/entry". For example,
                // "io.nekohasekai.sfa:mipmap/ic_launcher" splits into pkg "io.nekohasekai.sfa",
                // type "mipmap" and entry "ic_launcher", which getIdentifier then resolves back to
                // an id.
                val resPackageName: String? = resources.getResourceName(iconArg.resId)
                if (resPackageName != null && resPackageName.contains(":")) {
                    val resName = resPackageName.split(":").get(1)
                    val resType = resName.split("/").get(0)
                    val resId = resName.split("/").get(1)
                    val pkg = resPackageName.split(":").get(0)
                    if ("0_resource_name_obfuscated" != resId) {
                        var resources: Resources? = null
                        val contextPackageName = iconArg.resPackage
                        // Icons from the "android" package resolve against system resources, and
                        // others against their own package. A NameNotFoundException is only
                        // logged, and resources stays null.
                        if ("android" == contextPackageName) {
                            resources = Resources.getSystem()
                        } else {
                            val pm = getPackageManager()
                            try {
                                val applicationInfo = pm.getApplicationInfo(contextPackageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                                if (applicationInfo != null) {
                                    resources = pm.getResourcesForApplication(applicationInfo)
                                }
                            } catch (e: PackageManager.NameNotFoundException) {
                                Log.e(
                                    "IconCompat",
                                    "Unable to find pkg=" + contextPackageName + " for icon",
                                    e
                                )
                            }
                        }
                        val identifier = resources!!.getIdentifier(resId, resType, pkg)
                        // mInt1 is overwritten only when the looked-up id differs from the stored
                        // one.
                        if (iconArg.mInt1 != identifier) {
                            iconArg.mInt1 = identifier
                        }
                    }
                }
            }
            // Legacy launchers receive the icon either as a bitmap extra or as a
            // package-plus-resource reference, which needs a context of the owning package. Since
            // the icon was built with createWithResource, the resource branch is the one taken
            // here. Other types throw.
            when (iconArg.mType) {
                IconCompat.TYPE_BITMAP -> {
                    val bitmap = iconArg.loadDrawable(this)!!.toBitmap()
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap)
                }

                IconCompat.TYPE_RESOURCE -> try {
                    intent.putExtra(
                        Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(
                            createPackageContext(iconArg.resPackage, 0),
                            iconArg.mInt1
                        )
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    throw IllegalArgumentException("Can't find package " + iconArg.resPackage, e)
                }

                IconCompat.TYPE_ADAPTIVE_BITMAP -> {
                    val bitmap1 = iconArg.loadDrawable(this)!!.toBitmap()
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap1)
                }

                else -> throw IllegalArgumentException("Icon type not supported for intent shortcuts")
            }
            // The launcher that requested the shortcut receives this intent as the activity
            // result.
            setResult(RESULT_OK, intent)
            finish()
        } else {
            connection.connect()
            // ShortcutManager exists only from API 25, so usage is reported only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                val manager = ContextCompat.getSystemService(this, ShortcutManager::class.java)
                if (manager != null) {
                    ShortcutHelper.reportToggleUsed(manager)
                }
            }
        }
    }

    /**
     * In the shortcut-creation branch connect was never called, so this disconnect covers only the
     * toggle launch.
     */
    override fun onDestroy() {
        connection.disconnect()
        super.onDestroy()
    }

    override fun onServiceStatusChanged(status: Status) {
        // Any status other than Started or Stopped leaves the service untouched. The activity
        // still finishes after the first callback, whatever status it carries.
        when (status) {
            Status.Started -> BoxService.stop()
            Status.Stopped -> BoxService.start()
            else -> {

            }
        }
        finish()
    }

}
