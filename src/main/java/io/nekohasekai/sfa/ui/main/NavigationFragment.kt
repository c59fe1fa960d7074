/*
 * Hosts a WebView that shows the navigation URL from Settings, or restores the saved page history
 * when the fragment is recreated. The back key walks that history before the activity gets it. The
 * back callback is created after the first layout pass and tied to the view lifecycle. onResume
 * enables it and onPause disables it, so a paused fragment does not hold the key. onResume also
 * resumes and reloads the page. onDestroyView removes the callback before destroying the WebView,
 * then clears both references.
 */
package io.nekohasekai.sfa.ui.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.WebSafeAreaManager

class NavigationFragment : Fragment(R.layout.fragment_navigation) {

    companion object {
        /** The back handling set up once the view is laid out, for the dispatcher that posts it. */
        @JvmStatic
        fun postSetupBackPressHandler(fragment: NavigationFragment) = fragment.setupBackPressHandler()
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView, so it is null outside the view's
     * lifetime; every use goes through a safe call.
     */
    private var webView: WebView? = null
    /**
     * Null until the posted setup runs. It becomes null again if registration throws or the view
     * is destroyed.
     */
    private var onBackPressedCallback: OnBackPressedCallback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webView)
        setupWebView()

        // 加载 WebView
        if (savedInstanceState != null) {
            // Restoring the saved state brings back the page history, so the navigation URL is not
            // loaded again.
            webView?.restoreState(savedInstanceState)
        } else {
            val navUrl = Settings.navigationUrl
            webView?.loadUrl(navUrl)
        }

        // 视图就绪后设置返回键处理
        view.post {
            setupBackPressHandler()
        }
    }

    private fun setupBackPressHandler() {
        // Fragment 内部的后退处理，只返回 WebView 页面历史
        // On from the start when the fragment is already resumed, as onResume would set it.
        onBackPressedCallback = object : OnBackPressedCallback(isResumed) {
            override fun handleOnBackPressed() {
                // With no WebView, the press is still consumed and nothing happens.
                webView?.let { wv ->
                    if (wv.canGoBack()) {
                        wv.goBack()
                    } else {
                        // 临时禁用回调，让 Activity 处理
                        this.isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                        this.isEnabled = true
                    }
                }
            }
        }
        // 添加到 Activity 的 dispatcher，随视图生命周期生效
        // 使用 try-catch 确保即使 Fragment 状态异常也不会崩溃
        try {
            // Bound to viewLifecycleOwner, so the dispatcher drops the callback once the view is
            // destroyed. If requireActivity or the owner lookup throws, the field is cleared so
            // later lifecycle calls skip it.
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                onBackPressedCallback!!
            )
        } catch (e: Exception) {
            // Fragment 状态异常时忽略错误，防止因状态损坏而崩溃
            onBackPressedCallback = null
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView?.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
            }

            // WebViewClient - 页面加载完成后注入安全区域
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // This runs on every finished load, because each new page starts without the
                    // injected safe-area values.
                    view?.let { webView ->
                        // 注入安全区域变量
                        WebSafeAreaManager.injectToWebView(webView, requireContext())
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On every resume, including the first one after onViewCreated, back handling is
        // re-enabled and the current page is reloaded.
        webView?.onResume()
        // onBackPressedCallback 由 handleOnBackPressed 内部逻辑管理，这里确保启用
        onBackPressedCallback?.isEnabled = true
        // 恢复页面时重新加载导航页面数据
        webView?.reload()
    }

    override fun onPause() {
        super.onPause()
        // 暂停 WebView
        webView?.onPause()
        // 暂停时禁用 Fragment 自己的回调，避免占用返回键
        onBackPressedCallback?.isEnabled = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 先移除 OnBackPressedCallback，避免在 WebView 销毁后仍然持有引用
        try {
            onBackPressedCallback?.remove()
        } catch (e: Exception) {
            // 忽略异常，Fragment 状态异常时无法移除 callback
        }
        // Clearing the field keeps onResume and onPause from touching a callback that belongs to a
        // destroyed view.
        onBackPressedCallback = null
        // 销毁 WebView，释放资源
        webView?.destroy()
        webView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView history into the bundle that onViewCreated restores from.
        webView?.saveState(outState)
    }
}
