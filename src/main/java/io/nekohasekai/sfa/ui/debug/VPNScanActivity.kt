package io.nekohasekai.sfa.ui.debug

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.databinding.ViewVpnAppItemBinding
import io.nekohasekai.sfa.ktx.errorDialogBuilder
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the installed apps that hold a VPN service, with the core each one ships as a native
 * library: its type, path and Go version, and the framework the app is built with.
 */
class VPNScanActivity : AppCompatActivity() {

    private class NativeLibrary(val name: String, val path: String, val read: () -> ByteArray)

    private class VpnApp(
        val appName: String,
        val packageName: String,
        val icon: Drawable?,
        val appType: String?,
        val coreType: String?,
        val corePath: String?,
        val goVersion: String?,
    )

    private companion object {
        /** Native libraries that tell the framework an app is built with. */
        val appTypes = mapOf(
            "libflutter.so" to "Flutter",
            "libreactnativejni.so" to "React Native",
            "libmonodroid.so" to "Xamarin",
            "libgojni.so" to "gomobile",
        )

        /** Parts of a native library's name that tell the core it is. */
        val coreTypes = listOf(
            "xray" to "Xray",
            "v2ray" to "V2Ray",
            "clash" to "Clash",
            "mihomo" to "Clash",
            "hysteria" to "Hysteria",
            "wireguard" to "WireGuard",
            "wg-go" to "WireGuard",
            "openvpn" to "OpenVPN",
            "tun2socks" to "tun2socks",
        )

        /** The version a Go program carries in its binary. */
        val goVersion = Regex("go1\\.\\d+(\\.\\d+)?")
    }

    private val apps = mutableListOf<VpnApp>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_scan)
        setTitle(R.string.title_scan_vpn)
        val progress = findViewById<View>(R.id.scanVPNProgress)!!
        val result = findViewById<RecyclerView>(R.id.scanVPNResult)!!
        result.layoutManager = LinearLayoutManager(this)
        result.adapter = AppAdapter()
        lifecycleScope.launch(Dispatchers.IO) {
            val found = runCatching { scan() }
            withContext(Dispatchers.Main) {
                progress.isVisible = false
                found.onSuccess {
                    apps.addAll(it)
                    result.adapter!!.notifyDataSetChanged()
                    if (it.isEmpty()) Toast.makeText(this@VPNScanActivity, R.string.message_scan_app_no_apps_found, Toast.LENGTH_SHORT).show()
                }.onFailure {
                    errorDialogBuilder(getString(R.string.message_scan_app_error, it.message ?: it.toString())).show()
                }
            }
        }
    }

    /** An app counts when one of its services is bound by the system as a VPN service. */
    private fun scan(): List<VpnApp> = packageManager.getInstalledPackages(PackageManager.GET_SERVICES)
        .filter { info -> info.services?.any { it.permission == Manifest.permission.BIND_VPN_SERVICE } == true }
        .mapNotNull { info -> info.applicationInfo?.let { readApp(it) } }
        .sortedBy { it.appName }

    private fun readApp(app: ApplicationInfo): VpnApp {
        val libraries = nativeLibraries(app)
        val named = libraries.firstNotNullOfOrNull { library ->
            coreTypes.firstOrNull { library.name.lowercase().contains(it.first) }?.let { library to it.second }
        }
        val coreType = named?.second
        var core = named?.first
        var version = core?.let { findGoVersion(it) }
        if (core == null) {
            // A core with a name not listed is still found by the Go version it carries.
            for (library in libraries) {
                version = findGoVersion(library) ?: continue
                core = library
                break
            }
        }
        return VpnApp(
            appName = app.loadLabel(packageManager).toString(),
            packageName = app.packageName,
            icon = runCatching { app.loadIcon(packageManager) }.getOrNull(),
            appType = libraries.firstNotNullOfOrNull { appTypes[it.name] },
            coreType = coreType,
            corePath = core?.path,
            goVersion = version,
        )
    }

    private fun findGoVersion(library: NativeLibrary): String? =
        runCatching { goVersion.find(String(library.read(), Charsets.ISO_8859_1))?.value }.getOrNull()

    /** The native libraries inside the app's APKs and in its extracted library folder, one per name. */
    private fun nativeLibraries(app: ApplicationInfo): List<NativeLibrary> {
        val libraries = mutableListOf<NativeLibrary>()
        for (apk in listOfNotNull(app.sourceDir) + app.splitSourceDirs.orEmpty()) {
            runCatching {
                ZipFile(apk).use { zip ->
                    for (entry in zip.entries()) {
                        val name = entry.name
                        if (!name.startsWith("lib/") || !name.endsWith(".so")) continue
                        libraries.add(NativeLibrary(name.substringAfterLast('/'), "$apk!/$name") {
                            ZipFile(apk).use { it.getInputStream(it.getEntry(name)).readBytes() }
                        })
                    }
                }
            }
        }
        app.nativeLibraryDir?.let { File(it).listFiles() }.orEmpty().filter { it.name.endsWith(".so") }.forEach { file ->
            libraries.add(NativeLibrary(file.name, file.path) { file.readBytes() })
        }
        return libraries.distinctBy { it.name }
    }

    private inner class AppAdapter : RecyclerView.Adapter<AppView>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AppView(ViewVpnAppItemBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = apps.size

        override fun onBindViewHolder(holder: AppView, position: Int) {
            val app = apps[position]
            val binding = holder.binding
            binding.appIcon.setImageDrawable(app.icon)
            binding.appName.text = app.appName
            binding.packageName.text = app.packageName
            binding.appTypeText.text = getString(R.string.vpn_app_type, app.appType ?: getString(R.string.vpn_app_type_other))
            binding.coreTypeText.text = getString(R.string.vpn_core_type, app.coreType ?: getString(R.string.vpn_core_type_unknown))
            binding.corePathLayout.isVisible = app.corePath != null
            binding.corePathText.text = getString(R.string.vpn_core_path, app.corePath)
            binding.goVersionLayout.isVisible = app.goVersion != null
            binding.goVersionText.text = getString(R.string.vpn_golang_version, app.goVersion)
        }
    }

    private class AppView(val binding: ViewVpnAppItemBinding) : RecyclerView.ViewHolder(binding.root)
}
