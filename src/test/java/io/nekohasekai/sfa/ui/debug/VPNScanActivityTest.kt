/*
 * Checks that the VPN scan screen lists only apps that declare a service guarded by
 * BIND_VPN_SERVICE. For each listed app it shows the app type and the core found among the APK's
 * native libraries. The install helper writes a zip of fake library entries and registers it with
 * Robolectric's package manager, so the scan reads real files through sourceDir. Each row's
 * visible texts are compared as a whole list, which also checks which lines stay hidden when
 * nothing is found.
 */
package io.nekohasekai.sfa.ui.debug

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.ui.Screens.rows
import io.nekohasekai.sfa.ui.Screens.texts
import io.nekohasekai.sfa.waitUntil
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VPNScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Installs an app whose APK holds the given native libraries, with a VPN service or a plain one. */
    private fun install(packageName: String, vpn: Boolean, libraries: Map<String, String>) {
        // The APK sits in the cache dir under the package's name, so the core paths expected below
        // can be built from the same parts.
        val apk = File(app.cacheDir, "$packageName.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((path, content) in libraries) {
                zip.putNextEntry(ZipEntry(path))
                // Each entry starts with the ELF magic and holds the content between NUL bytes;
                // ISO-8859-1 turns every char here into exactly one byte.
                zip.write("\u007fELF\u0000$content\u0000".toByteArray(Charsets.ISO_8859_1))
                zip.closeEntry()
            }
        }
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            sourceDir = apk.path
            // The label is the part after the last dot, which is the first text expected in each
            // row.
            nonLocalizedLabel = packageName.substringAfterLast('.')
        }
        val service = ServiceInfo().apply {
            name = "$packageName.TunnelService"
            this.packageName = packageName
            applicationInfo = application
            // The permission is the only thing that sets a VPN app apart here.
            if (vpn) permission = Manifest.permission.BIND_VPN_SERVICE
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = application
            services = arrayOf(service)
        })
    }

    @Test
    fun listsTheVpnAppsWithTheirCores() {
        // Two libraries: the flutter one should set the app type, and the xray one, which carries
        // a Go version, should be found as the core.
        install("com.example.xraytunnel", vpn = true, libraries = mapOf(
            "lib/arm64-v8a/libflutter.so" to "engine",
            "lib/arm64-v8a/libxray.so" to "runtime go1.22.4 build",
        ))
        install("com.example.gotunnel", vpn = true, libraries = mapOf("lib/x86_64/libcore.so" to "go1.21.0"))
        install("com.example.plaintunnel", vpn = true, libraries = emptyMap())
        // Holds a core library but declares no VPN service, so the library alone must not put the
        // app in the list.
        install("com.example.notes", vpn = false, libraries = mapOf("lib/arm64-v8a/libxray.so" to "go1.22.4"))

        val activity = Robolectric.buildActivity(VPNScanActivity::class.java).setup().get()
        waitUntil { activity.findViewById<View>(R.id.scanVPNProgress).visibility == View.GONE }
        val rows = activity.findViewById<RecyclerView>(R.id.scanVPNResult).rows()
            .associateBy { it.findViewById<TextView>(R.id.packageName).text.toString() }
        assertFalse("an app without a VPN service is no VPN app", "com.example.notes" in rows)

        // The expected path is the APK path, a '!', and the entry's path inside the zip.
        val xray = app.cacheDir.path + "/com.example.xraytunnel.apk!/lib/arm64-v8a/libxray.so"
        assertEquals(
            listOf("xraytunnel", "com.example.xraytunnel", "App type: Flutter", "Core type: Xray", "Core path: $xray", "Go version: go1.22.4"),
            rows.getValue("com.example.xraytunnel").texts(),
        )
        // A core whose name is not known is found by the Go version it carries.
        val core = app.cacheDir.path + "/com.example.gotunnel.apk!/lib/x86_64/libcore.so"
        assertEquals(
            listOf("gotunnel", "com.example.gotunnel", "App type: Other", "Core type: Unknown", "Core path: $core", "Go version: go1.21.0"),
            rows.getValue("com.example.gotunnel").texts(),
        )
        // With no libraries, no core path or Go version line may be visible, because texts() skips
        // hidden views.
        assertEquals(
            listOf("plaintunnel", "com.example.plaintunnel", "App type: Other", "Core type: Unknown"),
            rows.getValue("com.example.plaintunnel").texts(),
        )
    }
}
