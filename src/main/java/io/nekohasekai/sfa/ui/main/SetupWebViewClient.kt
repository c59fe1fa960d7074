package io.nekohasekai.sfa.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.WebSafeAreaManager

class SetupWebViewClient(private val fragment: MyFragment) : WebViewClient() {

    /**
     * The script is installed again on every finished load. It replaces location.href, replace and
     * assign so that a listed scheme goes to window.Android.openUrl when that bridge exists, while
     * other URLs go to the saved originals. Without the bridge, replace and assign drop a listed
     * URL, and the href setter only stores it for its getter to return.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        // 注入安全区域变量
        WebSafeAreaManager.injectToWebView(view, fragment.requireContext())

        // 注入 JavaScript 拦截自定义 scheme
        view.evaluateJavascript("""
                (function() {
                    var originalLocation = window.location;
                    var originalHref = originalLocation.href;
                    var originalReplace = originalLocation.replace;
                    var originalAssign = originalLocation.assign;
                    
                    // 拦截 location.href 赋值
                    Object.defineProperty(window.location, 'href', {
                        set: function(url) {
                            console.log('拦截到 location.href 跳转:', url);
                            if (url && (url.startsWith('weixin://') || 
                                url.startsWith('alipay://') || 
                                url.startsWith('alipays://') ||
                                url.startsWith('mqqapi://') ||
                                url.startsWith('intent://') ||
                                url.startsWith('alipayqr://') ||
                                url.startsWith('mqqwpa://'))) {
                                console.log('检测到自定义 scheme，通过 Android 打开:', url);
                                if (window.Android && window.Android.openUrl) {
                                    window.Android.openUrl(url);
                                } else {
                                    originalHref = url;
                                }
                            } else {
                                originalHref = url;
                            }
                        },
                        get: function() {
                            return originalHref;
                        }
                    });
                    
                    // 拦截 location.replace
                    window.location.replace = function(url) {
                        console.log('拦截到 location.replace 跳转:', url);
                        if (url && (url.startsWith('weixin://') || 
                            url.startsWith('alipay://') || 
                            url.startsWith('alipays://') ||
                            url.startsWith('mqqapi://') ||
                            url.startsWith('intent://') ||
                            url.startsWith('alipayqr://') ||
                            url.startsWith('mqqwpa://'))) {
                            console.log('检测到自定义 scheme，通过 Android 打开:', url);
                            if (window.Android && window.Android.openUrl) {
                                window.Android.openUrl(url);
                            }
                        } else {
                            originalReplace.call(originalLocation, url);
                        }
                    };
                    
                    // 拦截 location.assign
                    window.location.assign = function(url) {
                        console.log('拦截到 location.assign 跳转:', url);
                        if (url && (url.startsWith('weixin://') || 
                            url.startsWith('alipay://') || 
                            url.startsWith('alipays://') ||
                            url.startsWith('mqqapi://') ||
                            url.startsWith('intent://') ||
                            url.startsWith('alipayqr://') ||
                            url.startsWith('mqqwpa://'))) {
                            console.log('检测到自定义 scheme，通过 Android 打开:', url);
                            if (window.Android && window.Android.openUrl) {
                                window.Android.openUrl(url);
                            }
                        } else {
                            originalAssign.call(originalLocation, url);
                        }
                    };
                })();
            """.trimIndent(), null)

        // 检测是否进入某些路由，如果是则刷新页面数据
        when {
            // Branches are checked in order using contains, so the first match wins. For example,
            // ".../subscription?from=transfer" fetches plans, not the transfer update, and a URL
            // holding both "user_profile" and "login" counts as the profile route.
            url.contains("user_profile") -> {
                // 读取用户信息
                view.post {
                    fetchUserInfo(view)
                }
            }

            url.contains("subscription") -> {
                // 读取套餐列表
                view.post {
                    fetchPlans(view)
                }
            }

            url.contains("order_list") -> {
                // 刷新订单页面数据
                view.post {
                    fetchOrders(view)
                }
            }

            url.contains("ticket_list") -> {
                // 刷新工单页面数据
                view.post {
                    fetchTickets(view)
                }
            }

            url.contains("transfer") -> {
                // 刷新划转页面数据
                view.post {
                    refreshTransferContent()
                }
            }

            // Login pages still receive the safe-area values and the script, but no refresh.
            url.contains("login") -> {} // 登录页面不需要刷新
            else -> {
                // 默认刷新其他页面
                view.post {
                    refreshPageContent()
                }
                // 用户 UUID 为空时延迟再次刷新
                if (Settings.userUuid.isEmpty()) {
                    // The empty UUID is checked once, when the page finishes loading. The
                    // immediate refresh still runs, so such a page gets three refreshes: at 0 s, 1
                    // s and 3 s.
                    view.postDelayed({ refreshPageContent() }, 1000)
                    view.postDelayed({ refreshPageContent() }, 3000)
                }
            }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // 拦截自定义 scheme，防止跳转到其他应用
        url.let {
            // A listed scheme that reaches page start stops the load and is sent as an intent. If
            // starting the activity fails, the error is only logged and the page stays stopped.
            if (it.startsWith("weixin://") ||
                it.startsWith("alipay://") ||
                it.startsWith("alipays://") ||
                it.startsWith("mqqapi://") ||
                it.startsWith("intent://") ||
                it.startsWith("alipayqr://") ||
                it.startsWith("mqqwpa://")
            ) {
                view.stopLoading()
                // 通过 Android 端打开外部应用
                try {
                    val intent = externalIntent(it)
                    fragment.requireContext().startActivity(intent)
                } catch (e: Exception) {
                    Log.e("MyFragment", "无法打开 URL: $it", e)
                }
            }
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        // 拦截自定义 scheme，防止跳转到其他应用
        val url = request.url.toString()
        // Returning true tells the WebView the app handled the link. If startActivity throws, for
        // example when no installed app accepts the intent, false lets the WebView continue with
        // it. URLs not on the list also return false.
        if (url.startsWith("weixin://") ||
            url.startsWith("alipay://") ||
            url.startsWith("alipays://") ||
            url.startsWith("mqqapi://") ||
            url.startsWith("intent://") ||
            url.startsWith("alipayqr://") ||
            url.startsWith("mqqwpa://")
        ) {
            // 通过 Android 端打开外部应用
            try {
                val intent = externalIntent(url)
                fragment.requireContext().startActivity(intent)
                return true
            } catch (e: Exception) {
                Log.e("MyFragment", "无法打开 URL: $url", e)
            }
            return false
        }
        return false
    }

    // 兼容旧版本的 shouldOverrideUrlLoading
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // 拦截自定义 scheme，防止跳转到其他应用
        url.let {
            // Older string form of the same check, with the same true and false results as the
            // request-based version.
            if (it.startsWith("weixin://") ||
                it.startsWith("alipay://") ||
                it.startsWith("alipays://") ||
                it.startsWith("mqqapi://") ||
                it.startsWith("intent://") ||
                it.startsWith("alipayqr://") ||
                it.startsWith("mqqwpa://")
            ) {
                // 通过 Android 端打开外部应用
                try {
                    val intent = externalIntent(it)
                    fragment.requireContext().startActivity(intent)
                    return true
                } catch (e: Exception) {
                    Log.e("MyFragment", "无法打开 URL: $it", e)
                }
            }
        }
        return false
    }
    // 刷新页面内容（显示加载动画）
    private fun refreshPageContent() {
        fragment.updatePageContent(showLoading = true)
    }

    // 刷新划转页面内容
    private fun refreshTransferContent() {
        fragment.updateTransferPageContent()
    }

    // 读取用户信息
    private fun fetchUserInfo(webView: WebView) {
        // 调用 JavaScript 函数读取用户信息
        webView.evaluateJavascript("if (window.Android && window.Android.getUserInfo) { window.Android.getUserInfo(); }", null)
    }

    /**
     * As with the other fetches, the bridge method is called only when window.Android defines it,
     * and the script's result is discarded.
     */
    private fun fetchOrders(webView: WebView) {
        // 调用 JavaScript 函数读取订单列表
        webView.evaluateJavascript("if (window.Android && window.Android.fetchOrders) { window.Android.fetchOrders(); }", null)
    }

    private fun fetchTickets(webView: WebView) {
        // 调用 JavaScript 函数读取工单列表
        webView.evaluateJavascript("if (window.Android && window.Android.fetchTickets) { window.Android.fetchTickets(); }", null)
    }

    private fun fetchPlans(webView: WebView) {
        // 调用 JavaScript 函数读取套餐列表
        webView.evaluateJavascript("if (window.Android && window.Android.fetchPlans) { window.Android.fetchPlans(); }", null)
    }
}

// An intent:// link names its own scheme and app, so it is parsed as an intent URI, opened
// like a browser would (browsable, no explicit component); other schemes open as a view.
internal fun externalIntent(url: String): Intent =
    if (!url.startsWith("intent://")) Intent(Intent.ACTION_VIEW, url.toUri())
    else Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
        component = null
        selector = null
    }

// The client's refreshes and route fetches, for the dispatchers that post them.

fun refreshPageContentNow(fragment: MyFragment) = fragment.updatePageContent(showLoading = true)

/**
 * These three functions make the same immediate update with a loading animation. Any timing
 * suggested by their names depends only on when a caller posts them.
 */
fun refreshPageContent(fragment: MyFragment) = fragment.updatePageContent(showLoading = true)

fun refreshPageContentLater(fragment: MyFragment) = fragment.updatePageContent(showLoading = true)

fun refreshTransferContent(fragment: MyFragment) = fragment.updateTransferPageContent()

/**
 * Runs the same guarded bridge script as the client's private fetch.
 */
fun fetchUserInfo(webView: WebView) =
    webView.evaluateJavascript("if (window.Android && window.Android.getUserInfo) { window.Android.getUserInfo(); }", null)

fun fetchOrders(webView: WebView) =
    webView.evaluateJavascript("if (window.Android && window.Android.fetchOrders) { window.Android.fetchOrders(); }", null)

fun fetchTickets(webView: WebView) =
    webView.evaluateJavascript("if (window.Android && window.Android.fetchTickets) { window.Android.fetchTickets(); }", null)

fun fetchPlans(webView: WebView) =
    webView.evaluateJavascript("if (window.Android && window.Android.fetchPlans) { window.Android.fetchPlans(); }", null)
