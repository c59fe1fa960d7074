/*
 * Hosts a local HTML dashboard page in a WebView and links it to the VPN service, node selection
 * and the stored profiles. Page scripts call the methods of WebAppInterface under the name
 * "AndroidBridge", and the fragment answers by evaluating JavaScript in the page. A node switch
 * takes the cached subscription config in fullConfigJson, rewrites its selector, route, DNS and
 * cache settings for the chosen tag, and writes the result into the profile named "API配置". That
 * profile then becomes Settings.selectedProfile. Switches are serialized by a mutex, and a switch
 * is skipped when a newer tag has been requested since.
 */
package io.nekohasekai.sfa.ui.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.data.NodeDataManager
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.database.VpnNode
import io.nekohasekai.sfa.databinding.FragmentDashboardBinding
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.ui.dashboard.NodeSelectionActivity
import io.nekohasekai.sfa.utils.CommandClient
import io.nekohasekai.sfa.utils.SubscriptionEventBus
import io.nekohasekai.sfa.utils.WebSafeAreaManager

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DashboardFragment : Fragment(R.layout.fragment_dashboard) {

    /**
     * Non-null only between onCreateView and onDestroyView, so every WebView call goes through
     * binding?.
     */
    internal var binding: FragmentDashboardBinding? = null

    /**
     * Status client, created by startSpeedMonitoring and discarded by stopSpeedMonitoring; null
     * while the service is not Started.
     */
    private var commandClient: CommandClient? = null
    /**
     * Assigned in onCreateView, so bridge calls that reach it before the view exists would throw.
     */
    internal lateinit var nodeDataManager: NodeDataManager

    // 缓存的完整配置JSON
    internal var fullConfigJson: String? = null

    // 当前选中的节点
    private var selectedNodeTag: String? = null
    
    // 节点切换协程互斥锁，防止多个协程同时执行导致竞态条件
    private val nodeSwitchMutex = kotlinx.coroutines.sync.Mutex()
    // 最新请求的节点与最近已应用的节点（@Volatile 保证可见性）
    @Volatile private var latestRequestedTag: String? = null
    /**
     * Only written after a switch completes or a selection result arrives, unlike
     * latestRequestedTag, which is set as soon as a switch is asked for.
     */
    @Volatile private var lastAppliedTag: String? = null
    // 节点切换状态标志
    @Volatile internal var isNodeSwitching = false

    // 解析后的节点列表
    internal val vpnNodes = mutableListOf<VpnNode>()
    /**
     * Static entry points that take the fragment as a parameter, so code outside the fragment
     * instance can reach its behaviour.
     */
    companion object {
        private const val TAG = "DashboardFragment"

        @JvmStatic
        fun showToast(fragment: DashboardFragment, message: String) {
            // requireContext throws once the fragment is detached.
            Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun openUrl(fragment: DashboardFragment, url: String) {
            // Any exception is caught, including ActivityNotFoundException when nothing handles
            // the URI; it is logged and shown as a toast.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                fragment.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "openUrl failed: $url", e)
                Toast.makeText(fragment.requireContext(), "无法打开链接: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun openNodeSelection(fragment: DashboardFragment) {
            with(fragment) {
                // Opening the picker is refused while a switch is running, so a second selection
                // can't start over a profile that is still being written.
                if (isNodeSwitching) {
                    Toast.makeText(requireContext(), "节点切换中，请稍候", Toast.LENGTH_SHORT).show()
                    return
                }
                val intent = Intent(requireContext(), NodeSelectionActivity::class.java)
                nodeSelectionLauncher.launch(intent)
            }
        }

        @JvmStatic
        fun openSettings(fragment: DashboardFragment) {
            // Switches tabs through the activity's bottom navigation; it does nothing when the
            // fragment has no MainActivity.
            fragment.mainActivity?.binding?.navView?.selectedItemId = R.id.navigation_settings
        }

        @JvmStatic
        fun startVpn(fragment: DashboardFragment) = fragment.webAppInterface.startVpn(fragment)

        @JvmStatic
        fun stopVpn(fragment: DashboardFragment) = BoxService.stop()

        /** Asks the page to refresh its data. */
        @JvmStatic
        fun refreshWebView(fragment: DashboardFragment) = fragment.refreshDashboardData(true)

        /** Loads the home page again. */
        @JvmStatic
        fun reloadHomePage(fragment: DashboardFragment) {
            val webView = fragment.binding?.dashboardWebView ?: return
            WebSafeAreaManager.loadLocalHtml(webView, fragment.requireContext(), "dashboard.html")
        }

        @JvmStatic
        fun onNodeSelectionResult(fragment: DashboardFragment, result: androidx.activity.result.ActivityResult) =
            fragment.onNodeSelectionResult(result)

        @JvmStatic
        fun onStatusChanged(fragment: DashboardFragment, status: Status): Any {
            // Pushes the new state to the page, then starts the status client only for Started;
            // every other state disconnects it.
            fragment.updateConnectionStatus(status)

            // 控制速度监控
            if (status == Status.Started) {
                fragment.startSpeedMonitoring()
            } else {
                fragment.stopSpeedMonitoring()
            }
            // Returns Unit typed as Any, so the method can serve wherever a value-returning
            // function is expected.
            return Unit
        }

        @JvmStatic
        fun onJavascriptResult(result: String?) {
            // 静默执行，不输出日志
        }
    }

    /**
     * A single bridge object is created per fragment, and setupWebView registers it under
     * "AndroidBridge".
     */
    private val webAppInterface = WebAppInterface()

    // 节点选择页面结果处理
    internal val nodeSelectionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        DashboardResultCallback(this, 0)::onActivityResult
    )

    /**
     * On RESULT_OK with a tag, it records the tag as both the latest request and the last applied
     * one, so a queued switch for an older tag skips when it takes the lock. No profile is rebuilt
     * here.
     */
    private fun onNodeSelectionResult(result: androidx.activity.result.ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // 检查是否有指定的节点tag
            val selectedNodeTagFromResult = result.data?.getStringExtra(NodeSelectionActivity.EXTRA_SELECTED_NODE_TAG)
            if (selectedNodeTagFromResult != null) {
                selectedNodeTag = selectedNodeTagFromResult
                Settings.selectedVpnNodeTag = selectedNodeTagFromResult
                // 标记最新的请求节点 tag
                latestRequestedTag = selectedNodeTagFromResult
                // 记录为最近已应用的节点
                lastAppliedTag = selectedNodeTagFromResult
                refreshNodeDisplay()
            }
        }
    }

    internal val mainActivity: MainActivity?
        get() = activity as MainActivity?

    private val subscriptionListener = object : SubscriptionEventBus.Listener {
        // Asks the page to reload its subscription info whenever the event bus reports an update.
        override fun onSubscriptionUpdated() {
            forceRefreshSubscribeInfo()
        }
    }

    /**
     * The NodeDataManager is created before setupWebView, because the page can call bridge methods
     * that use it as soon as it loads.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentDashboardBinding.inflate(inflater, container, false)
        this.binding = binding
        nodeDataManager = NodeDataManager(requireContext())
        setupWebView()
        return binding.root
    }

    /**
     * The listener is removed first so no event touches the view while it goes. Stopping the
     * status client and clearing binding come last, and later WebView calls then become no-ops.
     */
    override fun onDestroyView() {
        SubscriptionEventBus.removeListener(subscriptionListener)
        super.onDestroyView()
        stopSpeedMonitoring()
        binding = null
    }

    /**
     * The observer is bound to viewLifecycleOwner, so status updates stop when the view is
     * destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 观察 VPN 服务状态变化
        @Suppress("UNCHECKED_CAST")
        mainActivity?.serviceStatus?.observe(viewLifecycleOwner, Observer(SettingsFragmentFunction(this, 3) as (Any?) -> Unit))
        
        // 监听订阅更新事件
        SubscriptionEventBus.addListener(subscriptionListener)
    }

    /**
     * The page is told to refresh each time the fragment becomes visible again, with forceRefresh
     * false.
     */
    override fun onResume() {
        super.onResume()
        refreshDashboardData()
    }

    /**
     * The typeof guard makes this a no-op until the page has defined onPageVisible. The Boolean is
     * written into the script as true or false.
     */
    fun refreshDashboardData(forceRefresh: Boolean = false) {
        binding?.dashboardWebView?.evaluateJavascript(
            "if (typeof onPageVisible === 'function') { onPageVisible($forceRefresh); }",
            null
        )
    }

    /**
     * DOM storage is enabled together with JavaScript, so the page can keep local state between
     * loads.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webView = binding?.dashboardWebView ?: return
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // 设置WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
            
            // After each load, safe-area support is injected and the current service status is
            // pushed, since a freshly loaded page has no status until the next change.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // 注入全局Safe Area支持
                view?.let { WebSafeAreaManager.injectToWebView(it, requireContext()) }

                // 同步当前连接状态
                mainActivity?.serviceStatus?.value?.let { status ->
                    updateConnectionStatus(status)
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(TAG, "WebView 加载错误: $errorCode - $description")
            }
        }

        // 设置WebChromeClient
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks console messages as handled, so they are not forwarded to
            // logcat.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return true
            }
        }

        // The bridge is added before the page loads, so it is present when the page's scripts
        // first run.
        webView.addJavascriptInterface(webAppInterface, "AndroidBridge")

        // 初始化 Safe Area JavaScript 桥接
        WebSafeAreaManager.attachJavascriptBridge(webView, requireContext())

        // 加载 HTML 文件
        WebSafeAreaManager.loadLocalHtml(webView, requireContext(), "dashboard.html")
    }

    /**
     * Connecting happens only when no client exists, so repeated Started events don't open a
     * second connection.
     */
    private fun startSpeedMonitoring() {
        if (commandClient == null) {
            commandClient = CommandClient(
                lifecycleScope,
                CommandClient.ConnectionType.Status,
                SpeedMonitoringHandler(this)
            )
            commandClient?.connect()
        }
    }

    /**
     * Nulling the client lets the next Started create a fresh one.
     */
    private fun stopSpeedMonitoring() {
        commandClient?.disconnect()
        commandClient = null
    }

    // 转义JavaScript字符串
    private fun escapeJsString(str: String): String {
        // Backslashes go first, as later replacements add backslashes of their
        // own.
        return str.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")
    }

    /**
     * Every state other than Started, Starting and Stopping is shown to the page as "stopped". The
     * names are fixed words, so they need no escaping inside the quotes.
     */
    private fun updateConnectionStatus(status: Status) {
        // 静默更新连接状态，不输出日志
        val binding = this.binding ?: return

        val statusName = when (status) {
            Status.Started -> "started"
            Status.Starting -> "starting"
            Status.Stopping -> "stopping"
            else -> "stopped"
        }

        val js = "setConnectionStatus('$statusName')"
        binding.dashboardWebView.evaluateJavascript(js, null)
    }

    // JavaScript接口
    inner class WebAppInterface {
        /**
         * Bridge methods run on a WebView background thread, not the main thread, so UI work is
         * handed to runOnUiThread and data work to lifecycleScope.
         */
        @JavascriptInterface
        fun showToast(message: String) {
            mainActivity?.runOnUiThread(DashboardStringTask(this@DashboardFragment, message))
        }

        @JavascriptInterface
        fun openUrl(url: String) {
            mainActivity?.runOnUiThread(DashboardStringTask(this@DashboardFragment, url, 1))
        }

        @JavascriptInterface
        fun openNodeSelection() {
            mainActivity?.runOnUiThread(DashboardTask(this@DashboardFragment, 4))
        }

        @JavascriptInterface
        fun openSettings() {
            mainActivity?.runOnUiThread(DashboardTask(this@DashboardFragment, 5))
        }

        // 缓存相关方法
        @JavascriptInterface
        fun getCachedNodes(callback: String) {
            // Loading happens on the IO dispatcher; the fragment method called here is expected to
            // answer through the named callback.
            lifecycleScope.launch(Dispatchers.IO) { this@DashboardFragment.getCachedNodes(callback) }
        }

        @JavascriptInterface
        fun fetchNodesFromApi(callback: String) {
            lifecycleScope.launch(Dispatchers.IO) { this@DashboardFragment.fetchNodesFromApi(callback) }
        }

        @JavascriptInterface
        fun getSubscribeInfo(callback: String) {
            // infoJson is written into the script as a raw JavaScript expression, so it must be
            // valid JSON; a null result or any exception makes the callback receive null.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val infoJson = nodeDataManager.fetchSubscribeInfo()
                    withContext(Dispatchers.Main) {
                        binding?.dashboardWebView?.evaluateJavascript("$callback(${infoJson ?: "null"})", null)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        binding?.dashboardWebView?.evaluateJavascript("$callback(null)", null)
                    }
                }
            }
        }

        @JavascriptInterface
        fun getSelectedNodeTag(): String {
            // An empty stored tag becomes null in the field and "" for the page.
            selectedNodeTag = io.nekohasekai.sfa.database.Settings.selectedVpnNodeTag
                .takeIf { it.isNotEmpty() }
            return selectedNodeTag ?: ""
        }

        /** With no node chosen yet, the first node becomes the default and the API profile follows it. */
        @JavascriptInterface
        fun setDefaultNodeIfNeeded() {
            // Only the first node in vpnNodes is used, and only when no tag is stored; an empty
            // list leaves everything unchanged.
            if (Settings.selectedVpnNodeTag.isNotEmpty()) return
            val tag = vpnNodes.firstOrNull()?.tag ?: return
            selectedNodeTag = tag
            Settings.selectedVpnNodeTag = tag
            // Calls the bridge's own saveSelectedNodeTag, which launches another coroutine to
            // build the profile if a cached config exists.
            lifecycleScope.launch(Dispatchers.IO) { saveSelectedNodeTag(tag) }
        }

        @JavascriptInterface
        fun getCurrentVpnConfig(): String {
            return try {
                // -1 means no profile is selected; the page then gets an empty string.
                val selectedProfileId = Settings.selectedProfile
                if (selectedProfileId == -1L) {
                    return ""
                }

                // JavaScript接口在Java线程上，可以安全阻塞
                val profile = runBlocking {
                    // Blocking is acceptable here because bridge calls are not on the main thread;
                    // the page waits for the file text.
                    getCurrentVpnConfigProfile(selectedProfileId)
                }

                if (profile != null) {
                    val profileFile = File(profile.typed.path)
                    if (profileFile.exists()) {
                        profileFile.readText()
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } catch (e: Exception) {
                Log.e("DashboardFragment", "getCurrentVpnConfig异常", e)
                ""
            }
        }

        @JavascriptInterface
        fun getDiyVpnConfig(): String {
            return try {
                // Same pattern as getCurrentVpnConfig, but for the profile id stored in
                // diyVpnProfileId.
                val diyVpnProfileId = Settings.diyVpnProfileId
                if (diyVpnProfileId == -1L) {
                    return ""
                }

                // JavaScript接口在Java线程上，可以安全阻塞
                val profile = runBlocking {
                    ProfileManager.get(diyVpnProfileId)
                }

                if (profile != null) {
                    val profileFile = File(profile.typed.path)
                    if (profileFile.exists()) {
                        profileFile.readText()
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } catch (e: Exception) {
                Log.e("DashboardFragment", "getDiyVpnConfig异常", e)
                ""
            }
        }

        @JavascriptInterface
        fun saveDiyVpnConfig(configJson: String): Boolean {
            return try {
                // The write is only scheduled; true means it was launched, not that the file was
                // written. A missing profile or id -1 skips the write, and I/O errors are only
                // logged.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val diyVpnProfileId = Settings.diyVpnProfileId
                        val profile = if (diyVpnProfileId != -1L) ProfileManager.get(diyVpnProfileId) else null
                        if (profile != null) {
                            File(profile.typed.path).writeText(configJson)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "保存自定义配置失败", e)
                    }
                }
                true
            } catch (e: Exception) {
                Log.e("DashboardFragment", "saveDiyVpnConfig异常", e)
                false
            }
        }

        @JavascriptInterface
        fun getUserToken(): String {
            val manualAccount = Settings.manualAccount
            val autoAccount = Settings.autoAccount
            
            // 优先使用手动登录的token，如果手动登录已登出则使用自动登录的token
            return when {
                // Example: a manual account that is logged out but still holds a token is skipped,
                // so the auto account's token is returned; with neither, the result is "".
                manualAccount.userLoggedIn && manualAccount.userToken.isNotEmpty() -> {
                    manualAccount.userToken
                }
                autoAccount.userToken.isNotEmpty() -> {
                    autoAccount.userToken
                }
                else -> ""
            }
        }

        @JavascriptInterface
        fun hasToken(): Boolean {
            val manualAccount = Settings.manualAccount
            val autoAccount = Settings.autoAccount
            
            // Uses the same two tests as getUserToken, so it is true exactly when that method
            // returns a non-empty token.
            return (manualAccount.userLoggedIn && manualAccount.userToken.isNotEmpty()) || 
                   autoAccount.userToken.isNotEmpty()
        }

        @JavascriptInterface
        fun isManualLoggedIn(): Boolean {
            val manualAccount = Settings.manualAccount
            return manualAccount.userLoggedIn && manualAccount.userToken.isNotEmpty()
        }

        @JavascriptInterface
        fun navigateToMyPage() {
            mainActivity?.runOnUiThread {
                mainActivity?.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_my
            }
        }

        @JavascriptInterface
        fun navigateToMyLoginPage() {
            mainActivity?.runOnUiThread {
                mainActivity?.findViewById<BottomNavigationView>(R.id.nav_view)?.selectedItemId = R.id.navigation_my
                // 切换到“我的”页后再打开登录页
                binding?.dashboardWebView?.post {
                    val myFragment = parentFragmentManager.fragments.firstOrNull { it is MyFragment } as? MyFragment
                    myFragment?.loadLoginPage()
                }
            }
        }

        @JavascriptInterface
        fun fetchHomeConfig() {
            // Runs the fragment's fetchHomeConfig on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) { this@DashboardFragment.fetchHomeConfig() }
        }

        @JavascriptInterface
        fun saveSelectedNodeTag(tag: String) {
            selectedNodeTag = tag
            io.nekohasekai.sfa.database.Settings.selectedVpnNodeTag = tag
            latestRequestedTag = tag
            lifecycleScope.launch(Dispatchers.IO) {
                nodeSwitchMutex.withLock {
                    // 只处理最新的请求
                    if (latestRequestedTag != tag) return@withLock
                    // Without a cached subscription config there is nothing to rewrite, so only
                    // the saved tag changes.
                    val fullConfig = fullConfigJson ?: return@withLock
                    // The switching flag is set while holding the lock and cleared in finally, so
                    // openNodeSelection stays blocked exactly while a profile is written, even
                    // when the write fails.
                    setNodeSwitching(true, tag)
                    try {
                        createOrUpdateDynamicProfile(fullConfig, tag)
                        // Only a successful write updates lastAppliedTag, because
                        // createOrUpdateDynamicProfile rethrows its errors into the catch below.
                        lastAppliedTag = tag
                    } catch (e: Exception) {
                        Log.e(TAG, "切换节点失败", e)
                    } finally {
                        setNodeSwitching(false, null)
                    }
                }
                // Runs after the lock is released and even when the request was skipped, so the
                // page always re-reads the stored tag.
                refreshNodeDisplay()
            }
        }

        @JavascriptInterface
        fun startVpn() {
            mainActivity?.runOnUiThread(DashboardTask(this@DashboardFragment, 6))
        }

        @JavascriptInterface
        fun stopVpn() {
            mainActivity?.runOnUiThread(DashboardTask(this@DashboardFragment, 3))
        }

        /**
         * Rebuilds the API profile for the stored tag before a start; errors are logged and never
         * thrown, so the caller proceeds either way.
         */
        internal suspend fun ensureApiProfileSelected() {
            try {
                val tag = io.nekohasekai.sfa.database.Settings.selectedVpnNodeTag
                if (tag.isEmpty()) {
                    return
                }
                // The subscription's config is fetched again rather than read back from the profile
                // file, which holds only the rules of the mode it was written in. It is cached into
                // fullConfigJson, so later switches start from it too.
                val fullConfig = fullConfigJson ?: run {
                    // The API fetch runs only when an "API配置" profile file already exists;
                    // otherwise it logs and returns without changing the selected profile.
                    val apiProfile = ProfileManager.list().find { it.name == "API配置" }
                    val file = apiProfile?.let { File(it.typed.path) }
                    if (file != null && file.exists()) {
                        nodeDataManager.fetchConfigFromApi().also { fullConfigJson = it }
                    } else {
                        Log.w("DashboardFragment", "API配置 不存在且 fullConfigJson 为空，无法切换 Profile")
                        return
                    }
                }
                // Written outside nodeSwitchMutex and without the switching flag, unlike
                // saveSelectedNodeTag.
                createOrUpdateDynamicProfile(fullConfig, tag)
                lastAppliedTag = tag
            } catch (e: Exception) {
                Log.e("DashboardFragment", "ensureApiProfileSelected 失败", e)
            }
        }
    }

    // 为节点列表生成JSON数据
    @Throws(JSONException::class)
    private fun updateNodeData() {
        // Sends each node's fields to the page as a JSON array, together with the selected tag.
        val binding = this.binding ?: return

        val nodeDataArray = JSONArray()
        vpnNodes.forEach { node ->
            val nodeObj = JSONObject().apply {
                put("tag", node.tag)
                put("type", node.type)
                put("server", node.server)
                put("serverPort", node.serverPort)
                put("password", node.password)
            }
            nodeDataArray.put(nodeObj)
        }

        // 更新节点数据卡
        val nodeDataJson = nodeDataArray.toString()
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        // The JSON is escaped to sit inside a single-quoted JS string and rebuilt by JSON.parse.
        // Example: a tag it's becomes it\'s. The selected tag escapes only single quotes.
        val js = "setNodeData(JSON.parse('$nodeDataJson'), '${selectedNodeTag?.replace("'", "\\'") ?: ""}')"
        binding.dashboardWebView.evaluateJavascript(js, DashboardUrlCallback()::onReceiveValue)
    }

    // 强制刷新订阅信息
    fun forceRefreshSubscribeInfo() {
        // post moves the call to the main thread, so this can be invoked from event bus threads.
        binding?.dashboardWebView?.post {
            binding?.dashboardWebView?.evaluateJavascript(
                "if (typeof loadAndDisplaySubscribeInfo === 'function') { loadAndDisplaySubscribeInfo(); }",
                null
            )
        }
    }

    /**
     * Profiles are matched by the name "API配置". The first match has its file overwritten; with no
     * match, a new local profile file is created. Either way, it becomes the selected profile.
     */
    internal suspend fun createOrUpdateDynamicProfile(fullConfigJson: String, selectedTag: String) {
        try {
            val updatedConfigJson = updateConfigWithSelectedNode(fullConfigJson, selectedTag)

            val profiles = ProfileManager.list()
            val targetProfile = profiles.find { it.name == "API配置" }

            val profileToSelect: Profile
            if (targetProfile != null) {
                val profileFile = File(targetProfile.typed.path)
                profileFile.writeText(updatedConfigJson)
                profileToSelect = targetProfile
            } else {
                // The file lives under filesDir/configs; mkdirs creates that folder on first use.
                val fileID = ProfileManager.nextFileID()
                val profilePath = "${requireContext().filesDir}/configs/config_${fileID}.json"
                val profileFile = File(profilePath)
                profileFile.parentFile?.mkdirs()
                profileFile.writeText(updatedConfigJson)

                val order = ProfileManager.nextOrder()
                val typedProfile = TypedProfile().apply {
                    path = profilePath
                    type = TypedProfile.Type.Local
                }
                val newProfile = Profile(
                    name = "API配置",
                    order = order,
                    typed = typedProfile
                )
                ProfileManager.create(newProfile)
                profileToSelect = newProfile
            }
            // The id is read after ProfileManager.create, so the stored profile's id is used for a
            // new profile.
            Settings.selectedProfile = profileToSelect.id
        } catch (e: Exception) {
            Log.e("DashboardFragment", "创建/更新动态配置失败", e)
            // Rethrown after logging, so callers such as saveSelectedNodeTag know the switch
            // failed.
            throw e
        }
    }

    /**
     * Types are lowercased with Locale.ROOT before matching. The tags come back in config order,
     * and empty tags are skipped.
     */
    private fun collectProxyOutboundTags(outbounds: org.json.JSONArray): List<String> {
        val proxyTypes = setOf(
            "vless", "vmess", "trojan", "shadowsocks", "ss",
            "hysteria", "hysteria2", "tuic", "anytls"
        )
        val tags = mutableListOf<String>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            // Locale.ROOT keeps the lowercasing independent of the device language.
            val type = outbound.optString("type").lowercase(Locale.ROOT)
            if (type !in proxyTypes) continue
            val tag = outbound.optString("tag")
            if (tag.isNotEmpty()) tags.add(tag)
        }
        return tags
    }

    /**
     * Adds a "节点选择" outbound only when none exists and the DNS servers or the route refer to it,
     * so the references can be resolved.
     */
    @Throws(JSONException::class)
    private fun ensureNodeSelectorOutbound(config: JSONObject, desiredTag: String?) {
        val outbounds = config.optJSONArray("outbounds") ?: return
        if (hasOutboundTag(outbounds, "节点选择")) return

        if (!isNodeSelectorReferenced(config)) return

        val proxyTags = collectProxyOutboundTags(outbounds)
        // With no proxy outbounds, a direct outbound takes the tag, so the references still
        // resolve and traffic goes direct.
        if (proxyTags.isEmpty()) {
            val direct = JSONObject().apply {
                put("type", "direct")
                put("tag", "节点选择")
            }
            outbounds.put(direct)
            Log.w("DashboardFragment", "配置缺少代理出口，已用 direct 占位补建 '节点选择'")
            return
        }

        // Example: proxy tags [A, B] with desired tag C give default B; a desired tag of A gives
        // A.
        val defaultTag = if (desiredTag in proxyTags) desiredTag else proxyTags.last()
        val selector = JSONObject().apply {
            put("type", "selector")
            put("tag", "节点选择")
            val arr = JSONArray()
            proxyTags.forEach { arr.put(it) }
            put("outbounds", arr)
            put("default", defaultTag)
            put("interrupt_exist_connections", true)
        }
        outbounds.put(selector)
    }

    /**
     * Changes the config only when mode is "global"; any other mode, including null, returns at
     * once. Errors are logged and not thrown.
     */
    private fun applyVpnModeToRoute(config: org.json.JSONObject, mode: String?) {
        try {
            val route = config.optJSONObject("route") ?: return
            val rulesArray = route.optJSONArray("rules") ?: return

            // In global mode, a route rule is dropped when its outbound is "direct" and any of its
            // rule_set tags contains "cn". Every tag of that rule is collected. DNS rules that use
            // a collected tag are then dropped, and so are rule_set definitions with that tag.
            val isGlobalMode = mode == "global"
            if (!isGlobalMode) return // 非全局模式：保持原逻辑，不改任何规则

            // 全局模式：删除引用 cn 规则集的直连路由规则，避免规则提前命中 direct
            val removedBypassRuleSets = mutableSetOf<String>()
            val filteredRulesArray = JSONArray()
            for (i in 0 until rulesArray.length()) {
                val rule = rulesArray.optJSONObject(i) ?: continue
                
                // 提取 rule_set
                val rsArray = rule.optJSONArray("rule_set")
                
                // 判断是否是直连规则（outbound == "direct"）
                val isDirectRule = rule.optString("outbound") == "direct"
                
                // 判断是否含带 cn 的规则集（如 geosite-cn, geoip-cn 等）
                val hasCnRuleSet = rsArray?.let { arr ->
                    (0 until arr.length()).any { j ->
                        val tag = arr.optString(j, "")
                        // A case-insensitive contains test, as on the node selection screen, so
                        // "geosite-cn" and "geoip-cn" count.
                        tag.contains("cn", ignoreCase = true)
                    }
                } ?: false
                
                // 删除国内直连规则，记录其规则集标签
                val shouldRemove = isDirectRule && hasCnRuleSet
                
                // Collects all tags of a removed rule, not just those containing cn, so their
                // definitions and DNS rules go too. Example: rule_set [geosite-cn, ads] with
                // outbound direct removes both.
                if (shouldRemove) {
                    rsArray?.let { arr ->
                        for (j in 0 until arr.length()) {
                            removedBypassRuleSets.add(arr.optString(j, ""))
                        }
                    }
                } else {
                    filteredRulesArray.put(rule)
                }
            }
            // Replaces the rules with the filtered copy; entries that are not objects were skipped
            // and do not carry over.
            route.put("rules", filteredRulesArray)

            // 删除 DNS 规则中引用已移除规则集的规则
            val dnsConfig = config.optJSONObject("dns")
            val dnsRules = dnsConfig?.optJSONArray("rules")
            // An empty removed set means no route rule was dropped, so DNS rules stay as they
            // were.
            if (dnsRules != null && removedBypassRuleSets.isNotEmpty()) {
                val filteredDnsRules = JSONArray()
                for (j in 0 until dnsRules.length()) {
                    val dnsRule = dnsRules.optJSONObject(j) ?: continue
                    val rs = dnsRule.optJSONArray("rule_set")
                    val usesRemovedRuleSet = rs?.let { arr ->
                        (0 until arr.length()).any { k ->
                            removedBypassRuleSets.contains(arr.optString(k, ""))
                        }
                    } ?: false
                    if (!usesRemovedRuleSet) filteredDnsRules.put(dnsRule)
                }
                dnsConfig!!.put("rules", filteredDnsRules)
            }

            // 清理规则集定义：仅删除被移除规则引用的规则集
            if (removedBypassRuleSets.isNotEmpty()) {
                // Only definitions whose tag was collected are removed; all others are kept in
                // their order.
                val ruleSets = route.optJSONArray("rule_set")
                if (ruleSets != null) {
                    val newRuleSets = JSONArray()
                    for (i in 0 until ruleSets.length()) {
                        val rs = ruleSets.optJSONObject(i) ?: continue
                        if (!removedBypassRuleSets.contains(rs.optString("tag", ""))) {
                            newRuleSets.put(rs)
                        }
                    }
                    route.put("rule_set", newRuleSets)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "applyVpnModeToRoute 失败", e)
        }
    }

    /**
     * Any exception, such as a missing "outbounds" array, returns the input string unchanged, so
     * callers always get a config to write.
     */
    private fun updateConfigWithSelectedNode(fullConfigJson: String, selectedTag: String): String {
        return try {
            val config = JSONObject(fullConfigJson)
            val outbounds = config.getJSONArray("outbounds")
            // Runs before the loop, so a selector it adds is also found there. A "节点选择" outbound
            // that is not a selector is left alone.
            ensureNodeSelectorOutbound(config, selectedTag)
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.getJSONObject(i)
                val type = outbound.optString("type")
                val tag = outbound.optString("tag")
                // Only the first matching selector is updated, and interrupt_exist_connections
                // makes existing connections close when the default changes.
                if (type == "selector" && tag == "节点选择") {
                    outbound.put("default", selectedTag)
                    outbound.put("interrupt_exist_connections", true)
                    break
                }
            }
            // The route mode is applied on every switch, from the original config, so a mode
            // change takes effect at the next switch.
            applyVpnModeToRoute(config, Settings.vpnMode)

            // Missing experimental and cache_file objects are created, so the cache settings can
            // always be written.
            val experimental = config.optJSONObject("experimental") ?: JSONObject().also {
                config.put("experimental", it)
            }
            val cacheFile = experimental.optJSONObject("cache_file") ?: JSONObject().also {
                experimental.put("cache_file", it)
            }
            cacheFile.put("enabled", true)
            // The mask turns the signed hash into an unsigned value, so the id never has a minus
            // sign. Example: a hash of -1 gives cache_db_4294967295. Each tag gets its own cache
            // id.
            cacheFile.put("cache_id", "cache_db_${selectedTag.hashCode().toLong() and 0xFFFFFFFFL}")

            // Normalization runs last, so it also covers outbounds added by
            // ensureNodeSelectorOutbound.
            normalizeConfigForSingBox112(config)

            config.toString()
        } catch (e: Exception) {
            Log.e("DashboardFragment", "更新配置JSON失败", e)
            fullConfigJson
        }
    }

    /** 将 Raw GitHub URL 转换为 jsDelivr CDN 地址 */
    private fun convertGitHubRawToCdn(url: String): String {
        // A URL is returned unchanged unless it has the raw GitHub prefix and at least owner,
        // repo, branch and a file path.
        if (!url.startsWith("https://raw.githubusercontent.com/")) return url
        val path = url.removePrefix("https://raw.githubusercontent.com/")
        // limit = 3 keeps the rest of the path whole. Example: owner/repo/main/rules/a.srs splits
        // into owner, repo and main/rules/a.srs; the branch is main and the file is rules/a.srs.
        val parts = path.split("/", limit = 3)
        if (parts.size < 3) return url
        val (owner, repo, rest) = parts
        val firstSlash = rest.indexOf('/')
        if (firstSlash < 0) return url
        val branch = rest.substring(0, firstSlash)
        val file = rest.substring(firstSlash + 1)
        // The result has the form gh/owner/repo@branch/file on the jsDelivr host.
        return "https://testingcf.jsdelivr.net/gh/$owner/$repo@$branch/$file"
    }

    /** 规范化 remote rule-set：转 CDN + 设置 download_detour 为 direct（避免经代理下载） */
    @Throws(JSONException::class)
    private fun normalizeRemoteRuleSets(route: JSONObject) {
        // Only "remote" entries with a non-empty url are changed, and each of them gets
        // download_detour "direct", even when its URL is not converted.
        val ruleSets = route.optJSONArray("rule_set") ?: return
        for (i in 0 until ruleSets.length()) {
            val ruleSet = ruleSets.optJSONObject(i) ?: continue
            if (ruleSet.optString("type") != "remote") continue
            val url = ruleSet.optString("url", "")
            if (url.isEmpty()) continue
            val converted = convertGitHubRawToCdn(url)
            if (converted != url) ruleSet.put("url", converted)
            ruleSet.put("download_detour", "direct")
        }
    }

    /**
     * Only objects in the array are checked; the tag must match exactly.
     */
    private fun hasOutboundTag(outbounds: JSONArray?, tag: String): Boolean {
        if (outbounds == null) return false
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            if (outbound.optString("tag") == tag) return true
        }
        return false
    }

    /**
     * Same test as hasOutboundTag, applied to DNS servers.
     */
    private fun hasDnsServerTag(servers: JSONArray?, tag: String): Boolean {
        if (servers == null) return false
        for (i in 0 until servers.length()) {
            val server = servers.optJSONObject(i) ?: continue
            if (server.optString("tag") == tag) return true
        }
        return false
    }

    /**
     * Unlike collectProxyOutboundTags, the type is matched exactly as written, without
     * lowercasing. Returns the first non-empty tag, or null.
     */
    private fun firstProxyLikeOutboundTag(outbounds: JSONArray?): String? {
        if (outbounds == null) return null
        val proxyTypes = setOf("vless", "vmess", "trojan", "shadowsocks", "ss", "hysteria", "hysteria2", "tuic", "anytls")
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.optJSONObject(i) ?: continue
            val type = outbound.optString("type")
            if (type !in proxyTypes) continue
            val tag = outbound.optString("tag")
            if (tag.isNotEmpty()) return tag
        }
        return null
    }

    /**
     * Checks DNS server detours, then route.final, then each route rule's outbound, and returns
     * true at the first use of "节点选择".
     */
    private fun isNodeSelectorReferenced(config: JSONObject): Boolean {
        val dns = config.optJSONObject("dns")
        val servers = dns?.optJSONArray("servers")
        if (servers != null) {
            for (i in 0 until servers.length()) {
                val server = servers.optJSONObject(i) ?: continue
                if (server.optString("detour") == "节点选择") return true
            }
        }
        val route = config.optJSONObject("route") ?: return false
        if (route.optString("final") == "节点选择") return true
        val rules = route.optJSONArray("rules")
        if (rules != null) {
            for (i in 0 until rules.length()) {
                val rule = rules.optJSONObject(i) ?: continue
                if (rule.optString("outbound") == "节点选择") return true
            }
        }
        return false
    }

    /**
     * Rewrites outbounds in place, then fills in a missing route.final and dns.final. It also
     * redirects remote rule-set downloads.
     */
    @Throws(JSONException::class)
    private fun normalizeConfigForSingBox112(config: JSONObject) {
        val outbounds = config.optJSONArray("outbounds")
        if (outbounds != null) {
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.optJSONObject(i) ?: continue

                // The short names hy and hy2 are renamed first; the next when reads the type
                // again, so renamed outbounds also get the credential handling.
                val type = outbound.optString("type").lowercase()
                when (type) {
                    "hy" -> outbound.put("type", "hysteria")
                    "hy2" -> outbound.put("type", "hysteria2")
                }

                // Credentials are moved only when the target field is empty. Example: a hysteria2
                // outbound with only auth "x" ends with password "x" and no auth.
                when (outbound.optString("type").lowercase()) {
                    "hysteria" -> {
                        val auth = outbound.optString("auth", "")
                        val password = outbound.optString("password", "")
                        if (auth.isEmpty() && password.isNotEmpty()) {
                            outbound.put("auth", password)
                            outbound.remove("password")
                        }
                    }
                    "hysteria2" -> {
                        val password = outbound.optString("password", "")
                        val auth = outbound.optString("auth", "")
                        if (password.isEmpty() && auth.isNotEmpty()) {
                            outbound.put("password", auth)
                            outbound.remove("auth")
                        }
                    }
                }

                val transport = outbound.optJSONObject("transport")
                // The vless ws test is case-insensitive on both types; transport is non-null
                // whenever the test passes.
                if (outbound.optString("type").lowercase() == "vless" && transport?.optString("type")?.lowercase() == "ws") {
                    transport.remove("max_early_data")
                }

                if (outbound.has("flow") && outbound.isNull("flow")) {
                    outbound.remove("flow")
                }

                val tls = outbound.optJSONObject("tls")
                // alpn is removed from the TLS object of every outbound that has one, whatever its
                // type.
                if (tls != null && tls.has("alpn")) {
                    tls.remove("alpn")
                }

                // Only keys that are absent get defaults; existing url, interval and tolerance
                // values are kept.
                if (outbound.optString("type") == "urltest") {
                    if (!outbound.has("url")) outbound.put("url", "https://www.gstatic.com/generate_204")
                    if (!outbound.has("interval")) outbound.put("interval", "3m")
                    if (!outbound.has("tolerance")) outbound.put("tolerance", 50)
                }
            }
        }

        val route = config.optJSONObject("route")
        if (route != null) {
            val finalOutbound = route.optString("final", "")
            // An empty final, or one naming no outbound, is replaced. The order is "节点选择", then
            // "自动选择", then the first proxy tag, and finally "direct".
            if (finalOutbound.isEmpty() || !hasOutboundTag(outbounds, finalOutbound)) {
                val fallback = when {
                    hasOutboundTag(outbounds, "节点选择") -> "节点选择"
                    hasOutboundTag(outbounds, "自动选择") -> "自动选择"
                    else -> firstProxyLikeOutboundTag(outbounds) ?: "direct"
                }
                route.put("final", fallback)
            }
            // remote rule-set 补齐 download_detour + CDN，避免经代理下载
            normalizeRemoteRuleSets(route)
        }

        // dns 未设置 final 时，按 remote、local 的顺序补齐
        val dns = config.optJSONObject("dns")
        // An existing final is kept; with neither a "remote" nor a "local" server, none is set.
        if (dns != null && !dns.has("final")) {
            val dnsServers = dns.optJSONArray("servers")
            when {
                hasDnsServerTag(dnsServers, "remote") -> dns.put("final", "remote")
                hasDnsServerTag(dnsServers, "local") -> dns.put("final", "local")
            }
        }
    }

    // 更新节点数据显示（用于节点切换后刷新显示）
    private fun refreshNodeDisplay() {
        // The page reads the tag back through AndroidBridge.getSelectedNodeTag, so it sees the
        // value in Settings, not a value passed in.
        binding?.dashboardWebView?.post {
            binding?.dashboardWebView?.evaluateJavascript(
                "if (typeof updateNodeDisplay === 'function') { selectedNodeTag = window.AndroidBridge && window.AndroidBridge.getSelectedNodeTag(); updateNodeDisplay(); }",
                null
            )
        }
    }
    
    // 设置节点切换状态
    // statusText: 切换时显示的节点名称（可选，如果为null则不传递）
    private fun setNodeSwitching(isSwitching: Boolean, statusText: String?) {
        // The flag is set at once on the calling thread, while the page update is posted to the
        // main thread.
        this.isNodeSwitching = isSwitching
        // A non-null text is escaped and quoted for JavaScript. Example: node's becomes 'node\'s'.
        // Null is passed as the literal null.
        val statusTextParam = statusText?.let { "'${escapeJsString(it)}'" } ?: "null"

        binding?.dashboardWebView?.post {
            binding?.dashboardWebView?.evaluateJavascript(
                "if (typeof setNodeSwitching === 'function') { setNodeSwitching($isSwitching, $statusTextParam); }",
                null
            )
        }
    }
}
