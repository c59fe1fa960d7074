/*
 * Registers itself in a companion singleton as soon as its base context is attached, so lazily
 * resolved system services can be reached from anywhere afterwards. onCreate binds the Go runtime
 * context and the libbox locale. It then launches one background coroutine that runs these steps
 * in order: set up libbox directories, ensure a device ID exists, reconfigure profile updates,
 * refresh API endpoints, auto-register when no token is stored, fetch the invite code, and check
 * the online-device limit. A separate coroutine sends heartbeats every 30 seconds while a user is
 * logged in, and a package-added receiver is registered. Account state is shared through Settings
 * and AuthService.
 */
package io.nekohasekai.sfa

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Log
import androidx.core.content.getSystemService
import go.Seq
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.sfa.bg.AppChangeReceiver
import io.nekohasekai.sfa.bg.UpdateProfileWork
import io.nekohasekai.sfa.constant.Bugs
import io.nekohasekai.sfa.database.AutoAccount
import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.ApiEndpointManager
import io.nekohasekai.sfa.utils.AuthService
import io.nekohasekai.sfa.utils.SubscriptionEventBus
import io.nekohasekai.sfa.utils.WebSafeAreaManager
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class Application : android.app.Application() {

    companion object {
        /**
         * Assigned in attachBaseContext, which runs before onCreate; touching any lazy service
         * below before that throws because this lateinit is still uninitialized.
         */
        lateinit var application: Application

        /**
         * Each lazy value is resolved once, on first access; the !! throws if the system returns
         * no such service. notification and notificationManager resolve the same service type.
         */
        val notification by lazy { application.getSystemService<NotificationManager>()!! }
        val connectivity by lazy { application.getSystemService<ConnectivityManager>()!! }
        val packageManager by lazy { application.packageManager }

        val powerManager by lazy { application.getSystemService<PowerManager>()!! }
        val notificationManager by lazy { application.getSystemService<NotificationManager>()!! }
        val wifiManager by lazy { application.getSystemService<WifiManager>()!! }
        val clipboard by lazy { application.getSystemService<ClipboardManager>()!! }
    }

    /**
     * 检查在线设备数量
     */
    private suspend fun checkOnlineDeviceOnStartup() {
        try {
            val manualAccount = Settings.manualAccount
            // Skips the network call entirely when no logged-in user or token is stored.
            if (!manualAccount.userLoggedIn || manualAccount.userToken.isEmpty()) {
                return
            }

            val userToken = manualAccount.userToken
            val result = AuthService.checkOnlineDeviceCount(userToken)

            // A failed check logs and returns from the whole function, leaving the stored account
            // untouched.
            val isOverLimit = result.getOrElse {
                Log.e("Application", "Online device check failed on startup", it)
                return
            }
            if (isOverLimit) {
                Log.w("Application", "Online device limit reached on startup, force logout")

                // Over the limit, every stored account and invite value is reset to its default,
                // which logs the user out.
                Settings.manualAccount = ManualAccount()
                Settings.autoAccount = AutoAccount()
                Settings.inviteCode = ""
                Settings.invitedCount = 0
                Settings.inviteCommissionRate = "0"

                // Toasts must be shown on the main thread, while this function runs on the IO
                // dispatcher.
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(application, "你的账号已经被封控请联系客服", android.widget.Toast.LENGTH_LONG).show()
                }
            }

        } catch (e: Exception) {
            Log.e("Application", "checkOnlineDeviceOnStartup error", e)
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Stored here rather than in onCreate so that companion services also work for code that
        // runs earlier in startup.
        application = this
    }

    override fun onCreate() {
        super.onCreate()
        Seq.setContext(this)
        // Turns a language tag such as "zh-CN" into "zh_CN".
        Libbox.setLocale(Locale.getDefault().toLanguageTag().replace("-", "_"))
        WebSafeAreaManager.initialize(this)
        // The steps share one coroutine, so each one waits for the previous one; libbox is set up
        // and a device ID is stored before the network steps run.
        GlobalScope.launch(Dispatchers.IO) {
            initialize()
            initializeDeviceId()
            UpdateProfileWork.reconfigureUpdater()
            ApiEndpointManager.refresh().onFailure {
                Log.e("Application", "ApiEndpointManager refresh failed", it)
            }
            // A new install registers its device account here, as the My page does (a failure is
            // only logged), and the Home page's node list follows through the subscription event.
            if (AuthService.currentUserToken.isEmpty()) {
                AuthService.autoRegister().onSuccess { SubscriptionEventBus.notifySubscriptionUpdated() }
                    .onFailure { Log.e("Application", "autoRegister failed", it) }
            }
            AuthService.fetchInviteCode().onFailure {
                Log.e("Application", "fetchInviteCode failed", it)
            }
            checkOnlineDeviceOnStartup()
        }
        // Runs independently of the startup coroutine, so heartbeats can begin before registration
        // has finished.
        startHeartbeatTask()
        val filter = android.content.IntentFilter().apply {
            addAction(android.content.Intent.ACTION_PACKAGE_ADDED)
            addDataScheme("package")
        }
        registerReceiver(AppChangeReceiver(), filter)
    }

    private fun initialize() {
        val baseDir = filesDir
        baseDir.mkdirs()
        // Without external storage the whole libbox setup is skipped, including the stderr
        // redirect.
        val workingDir = getExternalFilesDir(null) ?: return
        workingDir.mkdirs()
        val tempDir = cacheDir
        tempDir.mkdirs()
        val setupOptions = SetupOptions()
        setupOptions.basePath = baseDir.path
        setupOptions.workingPath = workingDir.path
        setupOptions.tempPath = tempDir.path
        setupOptions.fixAndroidStack = Bugs.fixAndroidStack
        Libbox.setup(setupOptions)
        // Go-side stderr output goes to stderr.log in the external files directory.
        Libbox.redirectStderr(File(workingDir, "stderr.log").path)
    }

    private suspend fun initializeDeviceId() {
        // A stored ID is never replaced, so the ID stays stable across launches.
        if (Settings.deviceId.isEmpty()) {
            val androidId = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
            // An empty ID or the listed value falls back to a random UUID with its dashes removed,
            // which leaves 32 hex characters.
            if (androidId.isEmpty() || androidId == "9774d56d682e549c") {
                val uuid = UUID.randomUUID().toString()
                Settings.deviceId = uuid.replace("-", "")
            } else {
                Settings.deviceId = androidId
            }
        }
    }

    private fun startHeartbeatTask() {
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(Dispatchers.IO) {
            // Loops for the life of the process. The delay comes first, so the first heartbeat is
            // sent 30000 ms after launch, and a thrown exception ends only the current iteration.
            while (true) {
                try {
                    kotlinx.coroutines.delay(30000)

                    if (AuthService.isUserLoggedIn && AuthService.currentUserToken.isNotEmpty()) {
                        val result = AuthService.heartbeat()
                        result.onFailure {
                            Log.e("Application", "Heartbeat failed", it)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Application", "Heartbeat task error", e)
                }
            }
        }
    }
}
