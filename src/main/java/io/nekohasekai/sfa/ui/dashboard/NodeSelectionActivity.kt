/*
 * Hosts a WebView page where the user picks a VPN node, switches between global and proxy mode,
 * and runs latency tests, with the page calling into WebAppInterface and the activity answering by
 * evaluating JavaScript functions on the page. Nodes come first from the local cache and then from
 * a fetch, and each list is pushed to the page through updateWebView together with the selected
 * tag and cached latencies. Picking a node or changing mode rewrites the profile named "API配置"
 * under one shared mutex, makes it the selected profile, and then switches the running service or
 * restarts it. While a node switch runs, a back-press callback keeps the screen open.
 */
package io.nekohasekai.sfa.ui.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.data.NodeDataManager
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.VpnNode
import io.nekohasekai.sfa.databinding.ActivityNodeSelectionBinding
import io.nekohasekai.sfa.ui.shared.AbstractActivity
import io.nekohasekai.sfa.utils.AuthService
import io.nekohasekai.sfa.utils.NodeSpeedTester
import io.nekohasekai.sfa.utils.WebSafeAreaManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class NodeSelectionActivity : AbstractActivity<ActivityNodeSelectionBinding>() {

    companion object {
        private const val TAG = "NodeSelectionActivity"
        const val EXTRA_SELECTED_NODE_TAG = "selected_node_tag"
        const val RESULT_NODE_SELECTED = Activity.RESULT_OK

        /**
         * Called once per tested node. It records the latency, persists the whole latency map each
         * time, and pushes the value to the page with the tag escaped for a single-quoted JS
         * literal; the Unit return satisfies the Any signature.
         */
        @JvmStatic
        fun onLatencyResult(activity: NodeSelectionActivity, result: NodeSpeedTester.LatencyResult): Any {
            activity.nodeLatencies[result.tag] = result.latency
            activity.nodeDataManager.saveCachedNodeLatencies(activity.nodeLatencies)
            val escapedTag = activity.escapeJsString(result.tag)
            activity.callJavaScript("updateNodeLatency('$escapedTag', ${result.latency})")
            Log.d(TAG, "节点测速结果: ${result.tag} = ${result.latency}ms")
            return Unit
        }
    }

    /**
     * Assigned in onCreate, before onResume and any bridge call can use it.
     */
    private lateinit var nodeDataManager: NodeDataManager
    /**
     * Last node list shown to the page; the cache fills it first and a non-empty fetch result then
     * replaces it.
     */
    private var vpnNodes: List<VpnNode> = emptyList()
    /**
     * Null when no node is selected; onResume maps the empty stored tag to null.
     */
    private var selectedNodeTag: String? = null
    /**
     * Latency in ms by node tag, reloaded from the cache on each resume and updated by
     * onLatencyResult.
     */
    private var nodeLatencies: MutableMap<String, Int> = mutableMapOf()
    // A node pick and a mode change each rewrite the API profile's file; one at a time keeps both changes.
    private val apiProfileFileMutex = Mutex()

    /**
     * Set through setNodeSwitchInProgress and read by the back-press handler.
     */
    @Volatile
    private var isNodeSwitchInProgress = false
    /**
     * Registered as always enabled, so every back press goes through this check first.
     */
    private val blockBackWhileSwitchingCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (isNodeSwitchInProgress) {
                Toast.makeText(this@NodeSelectionActivity, "节点切换中，请稍候", Toast.LENGTH_SHORT).show()
                return
            }
            // Disabling itself for one dispatch lets the press reach the next handler or the
            // default finish; re-enabling keeps the guard for later presses.
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }

    /**
     * Exposed to page scripts as "AndroidBridge". Each method starts a coroutine on IO, so the JS
     * caller returns at once.
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun onModeChanged(mode: String) {
            lifecycleScope.launch(Dispatchers.IO) {
                // Choosing the mode that is already active does nothing: no file write, no toast,
                // no restart.
                val currentMode = Settings.vpnMode
                if (mode == currentMode) return@launch
                // Captured before anything changes, so the restart below only happens when the
                // service was started by the user.
                val isServiceRunning = Settings.startedByUser
                Settings.vpnMode = mode
                val applied = apiProfileFileMutex.withLock { applyModeToApiProfile(mode) }
                // When the API profile is missing, has no route rules or fails to update, the
                // per-mode fallback profile is selected instead, unless its stored id is -1.
                if (!applied) {
                    val fallbackProfileId = if (mode == "global") Settings.globalModeProfileId else Settings.proxyModeProfileId
                    if (fallbackProfileId != -1L) Settings.selectedProfile = fallbackProfileId
                }
                withContext(Dispatchers.Main) {
                    val message = if (mode == "global") "已切换到全局模式" else "已切换到代理模式"
                    Toast.makeText(this@NodeSelectionActivity, message, Toast.LENGTH_SHORT).show()
                }
                // Stop, pause 1200 ms, rebuild the service mode from settings, then start, so the
                // new service reads the settings and profile written above.
                if (!isServiceRunning) return@launch
                BoxService.stop()
                delay(1200)
                Settings.rebuildServiceMode()
                BoxService.start()
            }
        }

        @JavascriptInterface
        fun onNodeSelected(tag: String) {
            val activity = this@NodeSelectionActivity
            // The flag is raised on Main first, so back is blocked for the whole switch, including
            // the 300 ms pause.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    withContext(Dispatchers.Main) { activity.setNodeSwitchInProgress(true) }
                    activity.selectedNodeTag = tag
                    Settings.selectedVpnNodeTag = tag
                    // The same mutex as onModeChanged, so a pick and a mode change never read and
                    // rewrite the profile file at the same time.
                    val updated = apiProfileFileMutex.withLock { applySelectedNodeToApiProfile(tag) }
                    if (!updated) Log.w(TAG, "API配置文件不存在，仅更新 selectedVpnNodeTag")
                    // Switches the live selector named "节点选择" without a restart; a failure here is
                    // only logged and the file update above still applies on the next start.
                    runCatching {
                        Libbox.newStandaloneCommandClient().selectOutbound("节点选择", tag)
                        Log.d(TAG, "已运行时切换 selector 至: $tag")
                    }.onFailure { Log.d(TAG, "selectOutbound 失败: ${it.message}") }
                    delay(300)
                } catch (e: Exception) {
                    Log.e(TAG, "切换节点失败", e)
                } finally {
                    withContext(Dispatchers.Main) {
                        activity.setNodeSwitchInProgress(false)
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            val data = Intent().putExtra(EXTRA_SELECTED_NODE_TAG, tag)
                            // The picked tag is returned to the caller through the result intent
                            // under EXTRA_SELECTED_NODE_TAG.
                            activity.setResult(RESULT_NODE_SELECTED, data)
                            val escapedTag = tag.replace("\\", "\\\\").replace("'", "\\'")
                            activity.binding.webView.evaluateJavascript(
                                "if (typeof onNodeSelectApplied === 'function') { onNodeSelectApplied('${escapedTag}'); }",
                                null
                            )
                        }
                    }
                }
            }
        }

        @JavascriptInterface
        fun startSpeedTest(tagsJson: String) {
            val activity = this@NodeSelectionActivity
            activity.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // tagsJson must be a JSON array of strings; any parse error lands in the
                    // catch, which still ends the page's test state.
                    val tagsArray = JSONArray(tagsJson)
                    val tags = (0 until tagsArray.length()).map { tagsArray.getString(it) }
                    // Only tags present in the current node list are tested: unknown tags are
                    // dropped, and a tag repeated in the input still yields one node.
                    val filtered = activity.vpnNodes.filter { it.tag in tags }
                    val nodeInfo = filtered.map { NodeSpeedTester.NodeInfo(it.tag, it.server, it.serverPort) }
                    val virtualConfig = activity.loadVirtualSpeedTestConfig()
                    Log.d(TAG, "开始测速 ${nodeInfo.size} 个节点")
                    @Suppress("UNCHECKED_CAST")
                    val onNodeTested = DashboardResultFunction(activity, 0) as (NodeSpeedTester.LatencyResult) -> Unit
                    // A null virtual config means real testing; finishSpeedTest is sent from the
                    // completion callback.
                    NodeSpeedTester.testNodesLatency(nodeInfo, virtualConfig, onNodeTested, { activity.callJavaScript("finishSpeedTest()") })
                } catch (e: Exception) {
                    Log.e(TAG, "测速失败", e)
                    activity.callJavaScript("finishSpeedTest()")
                    withContext(Dispatchers.Main) { Toast.makeText(activity, "测速失败: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this activity's lifecycle, so the callback is removed when it is destroyed.
        onBackPressedDispatcher.addCallback(this, blockBackWhileSwitchingCallback)
        setTitle(R.string.select_node_title)
        nodeDataManager = NodeDataManager(this)
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    Log.d(TAG, "Console: ${it.message()} (line ${it.lineNumber()}, source: ${it.sourceId()})")
                }
                // Returning true marks the console message as handled after it is logged.
                return true
            }
        }
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                view?.let { WebSafeAreaManager.injectToWebView(it, this@NodeSelectionActivity) }
                val currentMode = Settings.vpnMode
                // The mode is pushed on every page load so the page's toggle matches the stored
                // setting.
                binding.webView.evaluateJavascript("setCurrentMode('$currentMode')", null)
                // Nodes can arrive before the page finishes loading; pushing them here as well as
                // in loadNodes means either order ends with the list shown.
                if (vpnNodes.isNotEmpty()) {
                    Log.d(TAG, "WebView页面加载完成，更新节点列表到WebView: ${vpnNodes.size}个节点")
                    updateWebView()
                }
            }
        }
        binding.webView.addJavascriptInterface(WebAppInterface(), "AndroidBridge")
        WebSafeAreaManager.attachJavascriptBridge(binding.webView, this)
        WebSafeAreaManager.loadLocalHtml(binding.webView, this, "node_selection.html")
        // These views are hidden because the WebView renders the whole list.
        binding.progressBar.visibility = View.GONE
        binding.statusText.visibility = View.GONE
        binding.nodeList.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Re-read on each resume because another screen may have changed the selection or
        // latencies; loadNodes then fetches again every time.
        selectedNodeTag = Settings.selectedVpnNodeTag.ifEmpty { null }
        nodeLatencies = nodeDataManager.loadCachedNodeLatencies().toMutableMap()
        loadNodes()
    }

    private fun loadNodes() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Showing the cache first gives the page a list before the network call returns.
            val cachedNodes = nodeDataManager.loadCachedNodes()
            if (cachedNodes.isNotEmpty()) {
                vpnNodes = cachedNodes
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "使用本地缓存节点: ${cachedNodes.size}个节点")
                    updateWebView()
                }
            }
            try {
                val freshNodes = nodeDataManager.fetchNodes()
                // 防护：构建 ViewBinding 相关调用前确保 Activity 仍存活
                withContext(Dispatchers.Main) {
                    if (isFinishing || isDestroyed) return@withContext
                    // An empty fetch never overwrites a non-empty cache; the error only shows when
                    // there is nothing to show at all.
                    if (freshNodes.isNotEmpty()) {
                        vpnNodes = freshNodes
                        nodeDataManager.saveCachedNodes(freshNodes)
                        Log.d(TAG, "成功加载 ${vpnNodes.size} 个节点")
                        updateWebView()
                    } else {
                        if (vpnNodes.isEmpty()) {
                            binding.webView.evaluateJavascript("showError('暂无可用节点')", null)
                            Log.w(TAG, "无可用节点")
                        } else {
                            Log.d(TAG, "从服务器获取节点失败，使用本地缓存的 ${vpnNodes.size} 个节点")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载节点失败", e)
                withContext(Dispatchers.Main) {
                    // An exception keeps any cached list on screen and shows an error only when
                    // the list is empty.
                    if (vpnNodes.isEmpty()) binding.webView.evaluateJavascript("showError('加载节点失败')", null)
                    else Log.d(TAG, "发生异常，保持显示已缓存的 ${vpnNodes.size} 个节点")
                }
            }
        }
    }

    private fun updateWebView() {
        // The password field is included for each node as stored.
        val nodesArray = JSONArray()
        vpnNodes.forEach { node ->
            nodesArray.put(JSONObject().apply {
                put("tag", node.tag)
                put("type", node.type)
                put("server", node.server)
                put("serverPort", node.serverPort)
                put("password", node.password)
            })
        }
        // Escapes JSON text to sit inside a single-quoted JS literal that JSON.parse reads back:
        // for example {"tag":"a'b"} becomes {\"tag\":\"a\'b\"}, which the JS literal turns back
        // into the original JSON; doubling backslashes first keeps JSON's own escapes such as \n
        // intact.
        val nodesJson = nodesArray.toString().let {
            it.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
        }
        // An empty string tells the page no node is selected.
        val selectedTag = selectedNodeTag?.let { escapeJsString(it) } ?: ""
        val currentTags = vpnNodes.map { it.tag }.toSet()
        val latenciesJson = JSONObject()
        // Only latencies for tags in the current list are sent; stale entries stay in the map but
        // are not shown.
        nodeLatencies.filterKeys { it in currentTags }.forEach { (tag, latency) ->
            latenciesJson.put(tag, latency)
        }
        val cleanedLatenciesJson = latenciesJson.toString()
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        Log.d(TAG, "更新 WebView: ${vpnNodes.size} 个节点")
        binding.webView.evaluateJavascript(
            "setNodeList(JSON.parse('$nodesJson'), '$selectedTag', JSON.parse('$cleanedLatenciesJson'))",
            null
        )
    }

    /**
     * 将选中节点写入 API 配置文件中 selector 的默认出站，
     * 并写入/更新 experimental.cache_file：`enabled: true`、`cache_id: cache_db_<hash>`
     * @return 是否成功（未找到 API 配置或配置文件不存在时返回 false）
     */
    private suspend fun applySelectedNodeToApiProfile(targetTag: String): Boolean {
        try {
            // The profile is matched by the exact name "API配置"; the first match wins.
            val apiProfile = ProfileManager.list().firstOrNull { it.name == "API配置" }
            if (apiProfile == null) {
                Log.w(TAG, "applySelectedNodeToApiProfile: 未找到API配置")
                return false
            }
            val file = File(apiProfile.typed.path)
            if (!file.exists()) {
                Log.w(TAG, "applySelectedNodeToApiProfile: API配置文件不存在")
                return false
            }
            val fileContent = file.readText()
            val root = JSONObject(fileContent)

            // 1. 更新 outbounds 中 type=selector, tag=节点选择 的 default
            val outbounds = root.optJSONArray("outbounds")
            if (outbounds != null) {
                // Only the first selector tagged "节点选择" is changed; if there is none, the file is
                // still rewritten with the cache settings.
                for (i in 0 until outbounds.length()) {
                    val outbound = outbounds.optJSONObject(i) ?: continue
                    if (outbound.optString("type") == "selector" && outbound.optString("tag") == "节点选择") {
                        outbound.put("default", targetTag)
                        outbound.put("interrupt_exist_connections", true)
                        break
                    }
                }
            }

            // 2. 写入/更新 experimental.cache_file
            val experimental = root.optJSONObject("experimental") ?: JSONObject().also { root.put("experimental", it) }
            val cacheFile = experimental.optJSONObject("cache_file") ?: JSONObject().also { experimental.put("cache_file", it) }
            cacheFile.put("enabled", true)
            // cache_id 由节点 tag 的 hashCode 生成，不同节点使用不同的 cache_id
            val cacheId = "cache_db_${targetTag.hashCode().toLong() and 0xFFFFFFFFL}"
            cacheFile.put("cache_id", cacheId)

            val newContent = root.toString()
            // The whole file is rewritten from the parsed tree, so its original formatting is not
            // kept.
            file.writeText(newContent)

            // 3. 将API配置设为当前选中的配置文件
            Settings.selectedProfile = apiProfile.id
            return true
        } catch (e: Exception) {
            Log.e(TAG, "applySelectedNodeToApiProfile 失败", e)
            return false
        }
    }

    /**
     * UI 模式切换时统一更新 API 配置：全局模式移除中国规则，代理模式添加中国规则。
     */
    private suspend fun applyModeToApiProfile(mode: String): Boolean {
        try {
            val apiProfile = ProfileManager.list().firstOrNull { it.name == "API配置" }
            if (apiProfile == null) {
                Log.w(TAG, "未找到API配置，回退到默认配置")
                return false
            }
            val file = File(apiProfile.typed.path)
            if (!file.exists()) {
                Log.w(TAG, "API配置文件不存在，回退到默认配置")
                return false
            }
            val fileContent = file.readText()
            val root = JSONObject(fileContent)
            // Without a route object or its rules array the file is left unchanged and false is
            // returned, which makes onModeChanged use its fallback profile.
            val route = root.optJSONObject("route") ?: return false
            val rules = route.optJSONArray("rules") ?: return false
            val newRules = org.json.JSONArray()
            for (i in 0 until rules.length()) {
                val rule = rules.optJSONObject(i) ?: continue
                val ruleSet = rule.optJSONArray("rule_set")
                // In global mode a rule is dropped when its outbound is "direct" and any rule_set
                // entry contains "cn" in any case; in proxy mode this test is false, so every rule
                // is kept.
                val hasCnRules = mode == "global" && ruleSet != null && rule.optString("outbound") == "direct" &&
                    (0 until ruleSet.length()).any { ruleSet.optString(it, "").contains("cn", ignoreCase = true) }
                if (hasCnRules) continue
                newRules.put(rule)
            }
            // Proxy mode adds the direct rule only if no kept rule already matches that test, so
            // repeated switches do not stack duplicates.
            if (mode == "proxy") {
                val hasCnRules = (0 until newRules.length()).any { i ->
                    val r = newRules.optJSONObject(i) ?: return@any false
                    val rs = r.optJSONArray("rule_set") ?: return@any false
                    r.optString("outbound") == "direct" && (0 until rs.length()).any { j ->
                        rs.optString(j, "").contains("cn", ignoreCase = true)
                    }
                }
                if (!hasCnRules) {
                    // The new rule is appended after all existing rules.
                    newRules.put(JSONObject().apply {
                    put("rule_set", org.json.JSONArray().put("geosite-cn").put("geoip-cn"))
                        put("outbound", "direct")
                    })
                    val routeRuleSets = route.optJSONArray("rule_set") ?: org.json.JSONArray().also { route.put("rule_set", it) }
                    // Rule-set definitions are added only for tags not already declared, so an
                    // existing geosite-cn or geoip-cn entry is kept as is.
                    val existingTags = (0 until routeRuleSets.length()).map { routeRuleSets.optJSONObject(it)?.optString("tag", "") }
                    if ("geosite-cn" !in existingTags) routeRuleSets.put(JSONObject().apply {
                        put("tag", "geosite-cn"); put("type", "remote"); put("format", "binary")
                        put("url", "https://testingcf.jsdelivr.net/gh/SagerNet/sing-geosite@rule-set/geosite-cn.srs")
                        put("download_detour", "direct")
                    })
                    if ("geoip-cn" !in existingTags) routeRuleSets.put(JSONObject().apply {
                        put("tag", "geoip-cn"); put("type", "remote"); put("format", "binary")
                        put("url", "https://testingcf.jsdelivr.net/gh/SagerNet/sing-geoip@rule-set/geoip-cn.srs")
                        put("download_detour", "direct")
                    })
                }
            }
            route.put("rules", newRules)
            file.writeText(root.toString())
            // The API profile becomes the selected profile only after a successful write.
            Settings.selectedProfile = apiProfile.id
            return true
        } catch (e: Exception) {
            Log.e(TAG, "应用模式到API配置失败", e)
            return false
        }
    }

    private fun setNodeSwitchInProgress(inProgress: Boolean) {
        isNodeSwitchInProgress = inProgress
        // The callback stays enabled either way; the flag alone decides whether back is blocked.
        blockBackWhileSwitchingCallback.isEnabled = true
    }

    private suspend fun loadVirtualSpeedTestConfig(): NodeSpeedTester.VirtualSpeedTestConfig? {
        try {
            // A failed fetch returns null from the whole function, so the test falls back to real
            // measurement.
            val rawJson = AuthService.fetchHomeConfig().getOrElse { e ->
                Log.w(TAG, "获取首页配置失败，回退真实测速: ${e.message}")
                return null
            }
            val config = JSONObject(rawJson).optJSONObject("config") ?: return null
            // A missing flag reads as "0", so virtual rates are off unless the config sets the
            // flag.
            if (config.optString("virtual_rate_enabled", "0") == "0") return null
            // Values are read as strings and parsed:
            // {"virtual_rate_start":"50","virtual_rate_end":"200"} gives a config of 50 and 200,
            // while a non-numeric or missing value gives null.
            val start = config.optString("virtual_rate_start").toIntOrNull()
            val end = config.optString("virtual_rate_end").toIntOrNull()
            if (start == null || end == null) {
                Log.w(TAG, "虚拟测速配置缺失或无效，使用真实测速: start=$start, end=$end")
                return null
            }
            return NodeSpeedTester.VirtualSpeedTestConfig(start, end)
        } catch (e: Exception) {
            Log.e(TAG, "解析虚拟测速配置失败，使用真实测速", e)
            return null
        }
    }

    private fun callJavaScript(script: String) {
        // Posting to Main lets IO coroutines and tester callbacks call this; the log line holds
        // only the first 100 characters of the script.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                binding.webView.evaluateJavascript(script) { Log.d(TAG, "JS 执行结果 (${script.take(100)}...)") }
            } catch (e: Exception) {
                Log.e(TAG, "执行 JS 失败: $script", e)
            }
        }
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and control characters are
     * not doubled; for example a'b becomes a\'b.
     */
    private fun escapeJsString(str: String): String = str
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\t", "\\t")
}
