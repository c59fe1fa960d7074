/*
 * Hosts the app's main screen: a bottom navigation that swaps fragments into one container, a
 * connection to the background service whose status is republished through serviceStatus, and two
 * local WebView pages, a timed launch ad and an update popup, driven from JavaScript through
 * bridge objects. Starting the service is a chain: notification permission, then an optional
 * location check for configs with Wi-Fi rules, then the loading dialog and the VPN consent before
 * BoxService.start. Profiles arrive through VIEW intents, either as remote import links or as
 * files copied into the cache, and each is confirmed in a dialog before import. The update popup
 * waits for the launch ad to close. The download state it shows lives in fields on the activity,
 * which the bridge updates and pushes back to the page.
 */
package io.nekohasekai.sfa.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.libbox.ImportRemoteProfile
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.ProfileContent
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.databinding.ActivityMainBinding
import io.nekohasekai.sfa.databinding.DialogProgressBinding
import io.nekohasekai.sfa.ktx.errorDialogBuilder
import io.nekohasekai.sfa.ui.main.ConfigurationFragment
import io.nekohasekai.sfa.ui.main.DashboardFragment
import io.nekohasekai.sfa.ui.main.DashboardTask
import io.nekohasekai.sfa.ui.main.NavigationFragment
import io.nekohasekai.sfa.ui.main.LogFragment
import io.nekohasekai.sfa.ui.main.MyFragment
import io.nekohasekai.sfa.ui.main.SettingsFragment
import io.nekohasekai.sfa.ui.shared.AbstractActivity
import io.nekohasekai.sfa.utils.AuthService
import io.nekohasekai.sfa.utils.HTTPClient
import io.nekohasekai.sfa.utils.WebSafeAreaManager
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The main window: bottom navigation over the app's screens, the service status, permission and
 * service error dialogs, profile import from an intent, the launch ad and the update popup.
 */
class MainActivity : AbstractActivity<ActivityMainBinding>(), ServiceConnection.Callback {

    /**
     * These helpers keep no state of their own; everything they read or change lives on the
     * activity passed in.
     */
    companion object {
        /**
         * The ad lasts 5 seconds: the timer runs for 5 × 1000 = 5000 ms and ticks every 1000 ms.
         */
        private const val LAUNCH_AD_SECONDS = 5
        /**
         * A fixed cache file name, so each download overwrites the previous APK instead of adding
         * another copy.
         */
        private const val UPDATE_APK_NAME = "update.apk"

        /** The screens of the bottom navigation (and the log), by destination id. */
        private val destinations = mapOf(
            R.id.navigation_dashboard to DashboardFragment::class.java,
            R.id.navigation_navigation to NavigationFragment::class.java,
            R.id.navigation_my to MyFragment::class.java,
            R.id.navigation_configuration to ConfigurationFragment::class.java,
            R.id.navigation_log to LogFragment::class.java,
            R.id.navigation_settings to SettingsFragment::class.java,
        )

        /**
         * Clears the loading dialog left by startService, then queues a dashboard task only when
         * the dashboard is the fragment in the container; other screens get nothing.
         */
        @JvmStatic
        fun onServiceStarted(activity: MainActivity) {
            hideLoading(activity)
            activity.dashboard()?.let { activity.binding.root.post(DashboardTask(it, 1)) }
        }

        /**
         * Like the start case, but it goes through refreshDashboard, which queues the other
         * dashboard task.
         */
        @JvmStatic
        fun onServiceStopped(activity: MainActivity) {
            hideLoading(activity)
            refreshDashboard(activity)
        }

        /** Shows the profiles screen, which lists them afresh. */
        @JvmStatic
        fun reloadProfiles(activity: MainActivity) {
            // Shown already, the screen lists them afresh.
            (activity.supportFragmentManager.findFragmentById(R.id.container) as? ConfigurationFragment)?.reload()
            // When another tab is selected, this fires the item-selected listener set in onCreate,
            // which brings up the profiles screen.
            activity.binding.navView.selectedItemId = R.id.navigation_configuration
        }

        /**
         * Does nothing unless the dashboard is showing; post defers the task to a later turn of
         * the main thread.
         */
        @JvmStatic
        fun refreshDashboard(activity: MainActivity) {
            activity.dashboard()?.let { activity.binding.root.post(DashboardTask(it, 2)) }
        }

        @JvmStatic
        fun showUpdateDialog(activity: MainActivity) {
            // Without pending update info there is nothing to show.
            val info = activity.pendingUpdateInfo ?: return
            activity.binding.updatePopupContainer.visibility = View.VISIBLE
            activity.openPage(activity.binding.updatePopupWebView, "update_popup.html", UpdatePopupBridge(activity), "UpdatePopup")
            // Recording the version stops maybeShowUpdatePopupIfReady from opening the same offer
            // a second time.
            activity.updatePopupShownVersion = info.versionCode
        }

        @JvmStatic
        fun hideLoading(activity: MainActivity) {
            activity.loadingDialog?.dismiss()
            // Nulling the field lets showLoading build a new dialog next time, since it refuses
            // while one is set; with no dialog showing, this call does nothing.
            activity.loadingDialog = null
        }

        @JvmStatic
        fun runProfileFileAction(action: MainActivityFileAction) {
            // Runs on the IO dispatcher because the action reads a file, and the activity's
            // lifecycleScope cancels it if the activity is destroyed.
            action.activity.lifecycleScope.launch(Dispatchers.IO) { action.invoke() }
        }

        /** Reads a shared profile file and asks whether to import it. */
        @JvmStatic
        fun loadProfileFile(activity: MainActivity, file: File): Any {
            // The copied file is read whole and decoded by Libbox; an unreadable or undecodable
            // file ends in the import error dialog.
            val content = try {
                Libbox.decodeProfileContent(file.readBytes())
            } catch (e: Exception) {
                activity.runOnUiThread { activity.showProfileImportError(e) }
                return Unit
            } finally {
                // The temporary copy is deleted whether decoding worked or not, including after
                // the early return in the catch.
                file.delete()
            }
            // Dialogs need the main thread, while this method runs on whatever thread called it.
            activity.runOnUiThread {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.import_profile)
                    .setMessage(activity.getString(R.string.import_profile_message, content.name))
                    .setPositiveButton(R.string.ok, ProfileImportClickListener(activity, content, 1))
                    .setNegativeButton(R.string.no_thanks, null)
                    .show()
            }
            return Unit
        }

        @JvmStatic
        fun onImportRemoteProfileClick(activity: MainActivity, profile: ImportRemoteProfile, dialog: DialogInterface, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                // The link carries only a name and a URL, so the rest of the remote profile is
                // filled in here, with auto-update on and an interval of 60.
                val content = ProfileContent()
                content.name = profile.name
                content.type = TypedProfile.Type.Remote.ordinal
                content.remotePath = profile.url
                content.autoUpdate = true
                content.autoUpdateInterval = 60
                try {
                    // The config is fetched once now; use closes the HTTPClient even when the
                    // fetch throws.
                    content.config = HTTPClient().use { it.getString(profile.url) }
                    // The timestamp is set only after a successful fetch.
                    content.lastUpdated = System.currentTimeMillis()
                } catch (e: Exception) {
                    // On failure the error is shown on the main thread and nothing is imported.
                    withContext(Dispatchers.Main) { activity.showProfileImportError(e) }
                    return@launch
                }
                activity.importProfileSafely(content)
            }
        }

        @JvmStatic
        fun onImportProfileContentClick(activity: MainActivity, content: ProfileContent, dialog: DialogInterface, which: Int) {
            // Launched in the activity's scope, so the import is cancelled if the activity goes
            // away.
            activity.lifecycleScope.launch { activity.importProfileFromIntent(content) }
        }

        @JvmStatic
        fun onNotificationPermissionDialogClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        @JvmStatic
        fun onNotificationPermissionResult(activity: MainActivity, granted: Boolean) {
            // If granted, startService is retried from the top and now passes the notification
            // check; if denied, the service is not started and an error explains why.
            if (granted) {
                activity.startService()
            } else {
                activity.errorDialogBuilder(activity.getString(R.string.service_error_missing_notification_permission)).show()
            }
        }

        @JvmStatic
        fun onLocationPermissionDialogClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        @JvmStatic
        fun onLocationPermissionResult(activity: MainActivity, granted: Boolean) {
            // On Android 10 and later, a granted fine location may still lack background access,
            // so a second dialog asks for it; the service then starts only after that request is
            // answered.
            if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !activity.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.location_permission_title)
                    .setMessage(R.string.location_permission_background_description)
                    .setPositiveButton(R.string.ok, MainDialogClickListener(activity, 2))
                    .setNegativeButton(R.string.no_thanks, null)
                    .show()
                return
            }
            // Reached when fine location was denied, when background access is already held, or
            // before Android 10. The check is marked done so startService does not ask again in
            // this activity, and the service starts with whatever was granted.
            activity.locationChecked = true
            activity.startService()
        }

        @JvmStatic
        fun onBackgroundLocationPermissionDialogClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }

        @JvmStatic
        fun onBackgroundLocationPermissionResult(activity: MainActivity, granted: Boolean) {
            // The answer does not matter: either way the location check counts as done and the
            // service starts.
            activity.locationChecked = true
            activity.startService()
        }

        @JvmStatic
        fun onServiceAlertDialogClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // The alert's only action is to close it.
            dialog.dismiss()
        }
    }

    /** The page of the launch ad calls this as window.LaunchAd. */
    class LaunchAdBridge(private val activity: MainActivity) {
        companion object {
            @JvmStatic
            fun closeLaunchAd(activity: MainActivity) {
                // The skip text, the end of the countdown, a link tap and the page can all close
                // the ad; the flag makes every call after the first return at once.
                if (!activity.launchAdVisible) return
                activity.launchAdVisible = false
                // Cancelling keeps a later onFinish from running this again.
                activity.launchAdTimer?.cancel()
                activity.binding.launchAdContainer.visibility = View.GONE
                // Loading a blank page unloads the ad page from the now hidden WebView.
                activity.binding.launchAdWebView.loadUrl("about:blank")
                // The update popup may have been held back while the ad was up.
                activity.maybeShowUpdatePopupIfReady()
            }

            @JvmStatic
            fun openLaunchAdLink(activity: MainActivity, url: String) {
                // A blank link just closes the ad.
                if (url.isNotBlank()) activity.openUrl(url)
                closeLaunchAd(activity)
            }
        }

        @JavascriptInterface
        fun skip() {
            // JavaScript interface methods run on a WebView thread, not the main thread, so the
            // work is handed over with runOnUiThread.
            activity.runOnUiThread(MainActivityTask(activity, 0))
        }

        @JavascriptInterface
        fun openLink(url: String) {
            activity.runOnUiThread(MainActivityStringTask(activity, url))
        }
    }

    /** The page of the update popup calls this as window.UpdatePopup. */
    class UpdatePopupBridge(private val activity: MainActivity) {
        companion object {
            @JvmStatic
            fun closeUpdatePopup(activity: MainActivity) {
                // A forced update cannot be dismissed: the popup stays and any download keeps
                // going.
                if (activity.pendingUpdateInfo?.forceUpdate == 1) return
                // Cancelling the job stops an unfinished download when the popup closes.
                activity.downloadJob?.cancel()
                activity.binding.updatePopupContainer.visibility = View.GONE
                activity.binding.updatePopupWebView.loadUrl("about:blank")
            }

            @JvmStatic
            fun skipUpdate(activity: MainActivity) {
                closeUpdatePopup(activity)
                // The info is dropped only if the popup really closed, so a forced update is kept.
                if (activity.binding.updatePopupContainer.visibility == View.GONE) activity.pendingUpdateInfo = null
            }

            @JvmStatic
            fun showUpdateMessage(activity: MainActivity, text: String) {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
            }

            /** Downloads the APK and offers to install it, or installs the one already downloaded. */
            @JvmStatic
            fun openDownloadUrl(activity: MainActivity, url: String) {
                // Once an APK has been downloaded, another tap installs it instead of downloading
                // it again.
                activity.downloadedUpdateApk?.let {
                    activity.installUpdateApk(it)
                    return
                }
                // Repeated taps during a download are ignored.
                if (activity.isDownloadingUpdateApk) return
                activity.isDownloadingUpdateApk = true
                // Progress restarts at 0 and the error is cleared, and the page is told at once,
                // so it shows the download as started before any bytes arrive.
                activity.updateDownloadProgress = 0
                activity.updateDownloadFailedMessage = ""
                activity.emitDownloadStateToWeb()
                // The same file in the app cache every time.
                val target = File(activity.cacheDir, UPDATE_APK_NAME)
                // The job is kept so closeUpdatePopup can cancel it.
                activity.downloadJob = activity.lifecycleScope.launch(Dispatchers.IO) {
                    activity.startUpdateApkDownload(url, target)
                }
            }
        }

        @JavascriptInterface
        fun getUpdateInfo(): String {
            // The page gets an empty object when no update is pending.
            val info = activity.pendingUpdateInfo ?: return "{}"
            // forceUpdate is sent as a boolean: 1 gives true and any other value gives false.
            return JSONObject()
                .put("title", info.dialogTitle)
                .put("content", info.dialogContent)
                .put("versionName", info.versionName)
                .put("downloadUrl", info.downloadUrl)
                .put("forceUpdate", info.forceUpdate == 1)
                .toString()
        }

        @JavascriptInterface
        fun showMessage(text: String) {
            // Hands the text over to the main thread, where the toast is shown.
            activity.runOnUiThread(MainActivityStringTask(text, activity, 1))
        }

        @JavascriptInterface
        fun download(url: String) {
            activity.runOnUiThread(MainActivityStringTask(url, activity, 2))
        }

        @JavascriptInterface
        fun skip() {
            activity.runOnUiThread(MainActivityTask(activity, 2))
        }

        @JavascriptInterface
        fun close() {
            activity.runOnUiThread(MainActivityTask(activity, 1))
        }
    }

    /**
     * Binds this activity to the background service, which reports status and alerts back through
     * the Callback methods.
     */
    private val connection = ServiceConnection(this, this)
    /**
     * Stays Stopped until the connection reports a status; screens observe it to follow the
     * service.
     */
    val serviceStatus = MutableLiveData(Status.Stopped)

    /**
     * The id of the destination last shown by showDestination, or 0 after any other showScreen
     * call, so the next showDestination for a tab never returns early.
     */
    private var currentDestination = 0
    /**
     * At most one loading dialog exists, because showLoading refuses while this is set.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Set once the location question has been answered, so startService stops asking. It is not
     * saved, and it resets when the activity is recreated.
     */
    private var locationChecked = false

    internal var launchAdVisible = false
    /**
     * Read when the ad page finishes loading; a payload set before then is passed to
     * showCachedLaunchAd at that point.
     */
    internal var pendingLaunchAdPayload: String? = null
    private var launchAdTimer: CountDownTimer? = null

    internal var pendingUpdateInfo: AuthService.AppVersionInfo? = null
    /**
     * -1 until the popup is first shown, then the version code of the offer it showed.
     */
    private var updatePopupShownVersion = -1
    internal var isDownloadingUpdateApk = false
    /**
     * -1 before any download, and 0 when one starts.
     */
    internal var updateDownloadProgress = -1
    internal var downloadedUpdateApk: File? = null
    /**
     * Empty means no error; the page receives it as it is.
     */
    internal var updateDownloadFailedMessage = ""
    private var downloadJob: Job? = null

    /**
     * registerForActivityResult must run before the activity is started, and property initialisers
     * guarantee that.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActivityResultCallback(this, 0)::onActivityResult)
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActivityResultCallback(this, 1)::onActivityResult)
    private val backgroundLocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), MainActivityResultCallback(this, 2)::onActivityResult)
    /**
     * Handles the VpnService consent: OK starts the service, while a refusal clears the loading
     * dialog shown by startService and explains that the permission is missing.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                BoxService.start()
            } else {
                hideLoading(this)
                errorDialogBuilder(getString(R.string.service_error_missing_permission)).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(MainActivityBinder(this))
        // The listeners are set before the first selection below, so selecting the dashboard goes
        // through showDestination.
        binding.navView.setOnItemSelectedListener { item ->
            showDestination(item.itemId)
            true
        }
        // Reselecting a tab brings back the tab's own screen from a screen such as the log; while
        // that screen is already showing, the id matches currentDestination and nothing happens.
        binding.navView.setOnItemReselectedListener { showDestination(it.itemId) }
        onBackPressedDispatcher.addCallback(this, backToTab)
        // Only on a fresh start: after recreation the fragment manager restores the screen, and
        // the ad and update check are not repeated.
        if (savedInstanceState == null) {
            binding.navView.selectedItemId = R.id.navigation_dashboard
            showLaunchAd()
            checkUpdate()
        }
        connection.connect()
        // The launching intent may carry a profile to import.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        connection.disconnect()
        // Stops the countdown so onFinish cannot reach a destroyed activity.
        launchAdTimer?.cancel()
        super.onDestroy()
    }

    /** Shows the screen of a destination id, such as R.id.navigation_log, which has no tab. */
    fun showDestination(id: Int) {
        // Calling this for the screen already shown does not rebuild it. For example, after
        // showDestination(dashboard) currentDestination equals the dashboard id, so a second call
        // returns here.
        if (id == currentDestination) return
        // Ids outside the map are ignored.
        val screen = destinations[id] ?: return
        // The screen is built through the fragment factory by class name, the same way the
        // fragment manager recreates fragments.
        showScreen(supportFragmentManager.fragmentFactory.instantiate(classLoader, screen.name))
        // Set after showScreen, because showScreen resets it to 0.
        currentDestination = id
    }

    /**
     * Shows a screen in the content area. One that is not the selected tab's own (the log, the
     * groups) goes back to that tab on Back or on a tap of the tab.
     */
    fun showScreen(fragment: Fragment) {
        // commitNow applies the change before returning, so a findFragmentById right after it sees
        // the new screen.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        currentDestination = 0
        // Back is intercepted only while the shown screen is not the selected tab's own; on the
        // tab's own screen Back falls through to the default handling.
        backToTab.isEnabled = destinations[binding.navView.selectedItemId] != fragment.javaClass
    }

    private val backToTab = object : OnBackPressedCallback(false) {
        // Shows the selected tab's own screen again, which also disables this callback through
        // showScreen.
        override fun handleOnBackPressed() = showDestination(binding.navView.selectedItemId)
    }

    /**
     * Null whenever another screen is showing.
     */
    private fun dashboard() = supportFragmentManager.findFragmentById(R.id.container) as? DashboardFragment

    fun reconnect() {
        connection.reconnect()
    }

    /**
     * Starts the service of the current mode, first asking for what it needs: the notification
     * permission, the location permission for a config with Wi-Fi rules, and the VPN permission.
     */
    fun startService() {
        // Android 13 and later need POST_NOTIFICATIONS before the service starts; until it is
        // granted, nothing past this dialog runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notification_permission_title)
                .setMessage(R.string.notification_permission_required_description)
                .setPositiveButton(R.string.ok, MainDialogClickListener(this, 0))
                .setNegativeButton(R.string.no_thanks, null)
                .show()
            return
        }
        // The profile lookup and the config file read run on IO, and the dialogs and the start go
        // back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            // Asked at most once per activity: a config without Wi-Fi rules, a permission already
            // held or an earlier answer all skip the dialog.
            val needLocation = !locationChecked && selectedConfigUsesWifi() &&
                !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            withContext(Dispatchers.Main) {
                if (needLocation) {
                    MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle(R.string.location_permission_title)
                        .setMessage(R.string.location_permission_description)
                        .setPositiveButton(R.string.ok, MainDialogClickListener(this@MainActivity, 1))
                        .setNegativeButton(R.string.no_thanks) { _, _ ->
                            locationChecked = true
                            // Declining marks the check done and restarts without location.
                            startService()
                        }
                        .show()
                    return@withContext
                }
                // Shown before the VPN consent, so it covers the whole start; the VPN refusal and
                // onServiceAlert clear it.
                showLoading()
                // VpnService.prepare returns null once consent is given, so the system prompt
                // appears only when consent is missing, and modes other than vpn skip it.
                val vpnPermissionIntent = if (Settings.serviceMode == "vpn") VpnService.prepare(this@MainActivity) else null
                if (vpnPermissionIntent != null) {
                    vpnPermissionLauncher.launch(vpnPermissionIntent)
                } else {
                    BoxService.start()
                }
            }
        }
    }

    private suspend fun selectedConfigUsesWifi(): Boolean {
        // No selected profile counts as no Wi-Fi rules.
        val profile = ProfileManager.get(Settings.selectedProfile) ?: return false
        // An unreadable file reads as empty and so also counts as false.
        val config = runCatching { File(profile.typed.path).readText() }.getOrDefault("")
        // A plain text search for the quoted keys: a config containing "wifi_ssid" anywhere, even
        // outside a rule, gives true.
        return config.contains("\"wifi_ssid\"") || config.contains("\"wifi_bssid\"")
    }

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun showLoading() {
        // A second call while a dialog is showing does nothing.
        if (loadingDialog != null) return
        val dialogBinding = DialogProgressBinding.inflate(layoutInflater)
        dialogBinding.textMessage.setText(R.string.loading)
        // Not cancelable, so only hideLoading removes it.
        loadingDialog = MaterialAlertDialogBuilder(this).setView(dialogBinding.root).setCancelable(false).show()
    }

    override fun onServiceStatusChanged(status: Status) {
        // Published first, so observers see the new status before the posted work runs.
        serviceStatus.value = status
        when (status) {
            Status.Started -> binding.root.post(MainActivityTask(this, 3))
            Status.Stopped -> binding.root.post(MainActivityTask(this, 4))
            else -> {}
        }
    }

    override fun onServiceAlert(type: Alert, message: String?) {
        // The loading dialog cannot be cancelled and would otherwise stay up behind the alert.
        hideLoading(this)
        val builder = MaterialAlertDialogBuilder(this)
        when (type) {
            Alert.EmptyConfiguration -> builder.setTitle(R.string.error_title)
                .setMessage(R.string.service_error_empty_configuration)
            Alert.StartCommandServer -> builder.setTitle(R.string.service_error_title_start_command_server).setMessage(message)
            Alert.CreateService -> builder.setTitle(R.string.service_error_title_create_service).setMessage(message)
            Alert.StartService -> builder.setTitle(R.string.service_error_title_start_service).setMessage(message)
        }
        builder.setPositiveButton(R.string.ok, MainDialogClickListener(this, 3)).show()
    }

    private fun handleIntent(intent: Intent?) {
        // Only VIEW intents that carry data are handled; anything else is ignored.
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri = intent.data ?: return
        // Links with the sfa scheme describe a remote profile; any other URI is read as a profile
        // file.
        if (uri.scheme == "sfa") {
            val profile = try {
                // A link that does not parse shows the error, and nothing is imported.
                Libbox.parseRemoteProfileImportLink(uri.toString())
            } catch (e: Exception) {
                showProfileImportError(e)
                return
            }
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.import_remote_profile)
                .setMessage(getString(R.string.import_remote_profile_message, profile.name, profile.host))
                .setPositiveButton(R.string.ok, ProfileImportClickListener(this, profile, 0))
                .setNegativeButton(R.string.no_thanks, null)
                .show()
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // A fixed name in the cache: a later import overwrites the copy, and the copy is
            // deleted once it has been read.
            val file = File(cacheDir, "profile_import")
            try {
                // openInputStream can return null; the !! turns that into an exception, which
                // lands in the catch below like any read failure.
                contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showProfileImportError(e) }
                return@launch
            }
            runOnUiThread(MainActivityTask(MainActivityFileAction(this@MainActivity, file), 9))
        }
    }

    /** Saves the profile that the content describes, and selects it when none is selected. */
    internal suspend fun importProfile(content: ProfileContent) {
        // The loading dialog is shown on Main, while the rest of the import runs on the caller's
        // thread.
        withContext(Dispatchers.Main) { showLoading() }
        val typedProfile = TypedProfile()
        // content.type must be a valid ordinal of TypedProfile.Type; any other value throws here.
        typedProfile.type = TypedProfile.Type.values()[content.type]
        typedProfile.remoteURL = content.remotePath
        typedProfile.autoUpdate = content.autoUpdate
        typedProfile.autoUpdateInterval = content.autoUpdateInterval
        typedProfile.lastUpdated = Date(content.lastUpdated)
        try {
            // The config is checked before anything is saved, so an invalid one throws, no profile
            // is created, and the exception goes on to the caller.
            Libbox.checkConfig(content.config)
            ProfileManager.create(content.name, typedProfile, content.config)
        } finally {
            // Posted whether or not saving succeeded.
            runOnUiThread(MainActivityTask(this, 8))
        }
        // Reached only when the profile was saved.
        runOnUiThread(MainActivityTask(this, 5))
    }

    private fun showLaunchAd() {
        // Set before the page loads, so closeLaunchAd and maybeShowUpdatePopupIfReady see the ad
        // as up.
        launchAdVisible = true
        binding.launchAdContainer.visibility = View.VISIBLE
        binding.launchAdSkipText.setOnClickListener { LaunchAdBridge.closeLaunchAd(this) }
        binding.launchAdWebView.webViewClient = object : WebViewClient() {
            // A home config that came before the page was ready is handed over once it is.
            override fun onPageFinished(view: WebView, url: String?) {
                pendingLaunchAdPayload?.let { showCachedLaunchAd(it) }
            }
        }
        openPage(binding.launchAdWebView, "launch_ad.html", LaunchAdBridge(this), "LaunchAd")
        launchAdTimer = object : CountDownTimer(LAUNCH_AD_SECONDS * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounded up to whole seconds: 4990 ms left shows 5, 1001 ms shows 2 and 1 ms
                // shows 1, so the label never reaches 0 before onFinish.
                val seconds = ((millisUntilFinished + 999) / 1000).toInt()
                binding.launchAdSkipText.text = getString(R.string.launch_ad_skip_template, seconds)
            }

            // When time runs out, the ad closes by itself.
            override fun onFinish() = LaunchAdBridge.closeLaunchAd(this@MainActivity)
        }.start()
        // Fetched while the countdown runs; a failed fetch leaves the page as it loaded.
        lifecycleScope.launch {
            AuthService.fetchHomeConfig().onSuccess { showCachedLaunchAd(it) }
        }
    }

    private fun checkUpdate() {
        // When update checks are turned off in settings, no request is made at all.
        if (!Settings.checkUpdateEnabled) return
        lifecycleScope.launch {
            // Only an answer saying an update is needed is kept; a failure or a null answer
            // changes nothing.
            AuthService.fetchAppVersionInfo("android", versionCode()).onSuccess { info ->
                if (info != null && info.needUpdate) applyPendingUpdateInfo(info)
            }
        }
    }

    internal fun versionCode(): Int =
        packageManager.getPackageInfo(packageName, 0).let {
            // longVersionCode is a Long from Android 9 on, and toInt keeps only its low 32 bits;
            // older versions have only the Int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt() else @Suppress("DEPRECATION") it.versionCode
        }

    /** The update popup waits until the launch ad is gone, and shows once per offered version. */
    internal fun maybeShowUpdatePopupIfReady() {
        val info = pendingUpdateInfo ?: return
        // Waits while the ad is up, since closeLaunchAd calls back here afterwards, and skips a
        // version already shown.
        if (launchAdVisible || updatePopupShownVersion == info.versionCode) return
        // Posting lets the current view work finish before the popup opens.
        binding.root.post(MainActivityTask(this, 7))
    }

    /** Tells the update popup how the download stands. */
    internal fun emitDownloadStateToWeb() {
        // At the start of a download the state reads
        // {"downloading":true,"progress":0,"downloaded":false,"error":""}.
        val state = JSONObject()
            .put("downloading", isDownloadingUpdateApk)
            .put("progress", updateDownloadProgress)
            .put("downloaded", downloadedUpdateApk != null)
            .put("error", updateDownloadFailedMessage)
        // The JSON is inlined as a JavaScript object literal; the typeof check keeps a page
        // without onDownloadState, or one not yet loaded, from throwing.
        binding.updatePopupWebView.evaluateJavascript(
            "if (typeof onDownloadState === 'function') { onDownloadState($state); }", null
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun openPage(webView: WebView, page: String, bridge: Any, bridgeName: String) {
        // Both pages need JavaScript and DOM storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Added before loading, so the object exists as window.<bridgeName>, for example
        // window.UpdatePopup, when the page's scripts run.
        webView.addJavascriptInterface(bridge, bridgeName)
        WebSafeAreaManager.attachJavascriptBridge(webView, this)
        WebSafeAreaManager.loadLocalHtml(webView, this, page)
    }

    /**
     * Goes through startView, so a URL that no app can open shows an error instead of crashing.
     */
    internal fun openUrl(url: String) = startView(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /** Opens the system installer on the downloaded APK. */
    private fun installUpdateApk(file: File) {
        // The authority must name a FileProvider whose paths cover this cache file, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.cache", file)
        // The read grant lets the installer open the content URI of a file that is private to this
        // app.
        startView(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun startView(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the intent, an error dialog is shown instead.
            errorDialogBuilder(e).show()
        }
    }
}
