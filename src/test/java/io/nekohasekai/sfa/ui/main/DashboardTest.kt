/*
 * Exercises the dashboard and node selection against the Panel server after a new automatic
 * registration in signIn. The JavaScript bridges are taken from the WebViews' shadows and called
 * as the pages would call them. Results are read from the last JavaScript the app evaluated, or
 * from the file of the profile named API配置. That file's 节点选择 outbound holds the picked node as its
 * default, and its route rules hold the direct rule-set rules that proxy mode keeps and global
 * mode drops; the helpers below parse both.
 */
package io.nekohasekai.sfa.ui.main

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.waitUntil
import io.nekohasekai.sfa.bg.ServiceBinder
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.data.NodeDataManager
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.VpnNode
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.ui.dashboard.NodeSelectionActivity
import io.nekohasekai.sfa.utils.AuthService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun signIn() {
        Panel.use()
        // An empty ManualAccount clears any sign-in left by an earlier test; getOrThrow makes a
        // failed registration fail the test here.
        Settings.manualAccount = io.nekohasekai.sfa.database.ManualAccount()
        runBlocking { AuthService.autoRegister() }.getOrThrow()
    }

    /**
     * Found by its fixed name; null until a node pick creates it.
     */
    private fun apiProfile() = runBlocking { ProfileManager.list() }.firstOrNull { it.name == "API配置" }

    /**
     * first throws when no outbound has that tag, which fails the test.
     */
    private fun selector(config: String) = JSONObject(config).getJSONArray("outbounds").let { outbounds ->
        (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.first { it.optString("tag") == "节点选择" }
    }

    /** The route rules that send a rule set direct. */
    private fun directRuleSetRules(config: String) = JSONObject(config).getJSONObject("route").getJSONArray("rules").let { rules ->
        (0 until rules.length()).count { rules.getJSONObject(it).has("rule_set") && rules.getJSONObject(it).optString("outbound") == "direct" }
    }

    @Test
    fun nodesReachThePageAndAPickBuildsTheApiProfileThatTheServiceRuns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mainLooper.idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as DashboardFragment
        val webView = fragment.binding!!.dashboardWebView
        // The bridge is the object registered under the AndroidBridge name the page uses.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as DashboardFragment.WebAppInterface

        // The argument names the page callback that receives the nodes.
        bridge.fetchNodesFromApi("onNodes")
        waitUntil(20_000) { shadowOf(webView).lastEvaluatedJavascript?.startsWith("onNodes(") == true }
        val pushed = shadowOf(webView).lastEvaluatedJavascript
        // The pushed call must include 日本 01 and end with a null last argument, and no kept node
        // tag may contain 剩余.
        assertTrue(pushed, pushed.contains("日本 01") && pushed.endsWith(", null)"))
        assertTrue(fragment.vpnNodes.none { it.tag.contains("剩余") })

        bridge.saveSelectedNodeTag("日本 01")
        // Picking a node creates the profile and selects it asynchronously, so both are awaited
        // together.
        waitUntil(20_000) { apiProfile() != null && Settings.selectedProfile == apiProfile()!!.id }
        assertEquals("日本 01", selector(File(apiProfile()!!.typed.path).readText()).getString("default"))

        // Connecting starts the VPN service on that profile, rebuilt in the current mode; disconnecting stops it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Settings.vpnMode = "global"
        bridge.startVpn()
        var started: Intent? = null
        waitUntil(20_000) {
            // The start is only recorded by Robolectric; the last recorded VPNService intent is
            // used to build and bind the service.
            started = shadowOf(app).allStartedServices.lastOrNull { it.component?.className == VPNService::class.java.name }
            started != null
        }
        val service = Robolectric.buildService(VPNService::class.java, started).create().startCommand(0, 0)
        val binder = service.get().onBind(started!!) as ServiceBinder
        waitUntil(20_000) { binder.getStatus() == Status.Started }
        // Global mode, set before connecting, must leave no direct rule-set rules in the rebuilt
        // profile.
        assertEquals(0, directRuleSetRules(File(apiProfile()!!.typed.path).readText()))
        Settings.vpnMode = "proxy"
        bridge.stopVpn()
        waitUntil(20_000) { binder.getStatus() == Status.Stopped }
        service.destroy()
    }

    @Test
    fun connectAfterAGlobalModeRunBringsTheDirectRulesBackInProxyMode() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mainLooper.idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as DashboardFragment
        val bridge = shadowOf(fragment.binding!!.dashboardWebView).getJavascriptInterface("AndroidBridge") as DashboardFragment.WebAppInterface
        // The API profile as a global-mode run left it, and no config fetched in this window yet.
        Settings.vpnMode = "global"
        Settings.selectedVpnNodeTag = "香港 01"
        val config = NodeDataManager(app).let { runBlocking { it.fetchConfigFromApi() } }
        runBlocking { fragment.createOrUpdateDynamicProfile(config, "香港 01") }
        fragment.fullConfigJson = null
        runBlocking { bridge.ensureApiProfileSelected() }
        // In global mode the profile keeps no direct rule-set rules.
        assertEquals(0, directRuleSetRules(File(apiProfile()!!.typed.path).readText()))

        Settings.vpnMode = "proxy"
        runBlocking { bridge.ensureApiProfileSelected() }
        // Ensuring again in proxy mode must rebuild the profile with its one direct rule-set rule
        // back.
        assertEquals(1, directRuleSetRules(File(apiProfile()!!.typed.path).readText()))
    }

    @Test
    fun nodeSelectionSwitchesModeAndMeasuresNodesFromTheCacheWhenTheFetchFails() {
        // The API profile as a node pick leaves it.
        val dashboard = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mainLooper.idle()
        val fragment = dashboard.supportFragmentManager.findFragmentById(R.id.container) as DashboardFragment
        val config = NodeDataManager(app).let { runBlocking { it.fetchConfigFromApi() } }
        runBlocking { fragment.createOrUpdateDynamicProfile(config, "香港 01") }

        // Cached nodes: one reachable (the panel's port), one not.
        val reachable = VpnNode("reachable", "shadowsocks", "127.0.0.1", java.net.URI(Panel.url).port)
        // Binding port 0 and closing at once yields a port that nothing listens on, so its latency
        // should come out negative.
        val unreachable = VpnNode("unreachable", "shadowsocks", "127.0.0.1", java.net.ServerSocket(0).use { it.localPort })
        NodeDataManager(app).saveCachedNodes(listOf(reachable, unreachable))
        // The next four subscription fetches fail with 500, so the node list must come from the
        // cache saved above.
        Panel.server.failNext("/api/v1/user/getSubscribe", 500, "down", times = 4)

        val activity = Robolectric.buildActivity(NodeSelectionActivity::class.java).setup().get()
        val webView = activity.binding.webView
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as NodeSelectionActivity.WebAppInterface
        waitUntil(20_000) { shadowOf(webView).lastEvaluatedJavascript?.startsWith("setNodeList(") == true }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("unreachable"))

        bridge.startSpeedTest("""["reachable","unreachable"]""")
        // finishSpeedTest() as the last evaluated script marks the end of the run.
        waitUntil(20_000) { shadowOf(webView).lastEvaluatedJavascript == "finishSpeedTest()" }
        val latencies = NodeDataManager(app).loadCachedNodeLatencies()
        // A negative latency marks a node that failed; zero or more is a measured delay.
        assertTrue(latencies.toString(), latencies.getValue("reachable") >= 0)
        assertTrue(latencies.toString(), latencies.getValue("unreachable") < 0)

        Settings.vpnMode = "proxy"
        bridge.onModeChanged("global")
        // Global mode drops the rules that send China's rule sets direct.
        waitUntil(20_000) {
            // runCatching turns a missing or half-written profile into false, so the wait keeps
            // polling.
            runCatching { Settings.vpnMode == "global" && directRuleSetRules(File(apiProfile()!!.typed.path).readText()) == 0 }.getOrDefault(false)
        }
        // Failures that were not used up are cleared so they cannot hit later tests.
        Panel.server.clearFailures()
    }
}
