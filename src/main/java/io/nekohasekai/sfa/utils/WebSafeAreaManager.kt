/*
 * Measures the status bar and navigation bar insets and passes them to web pages as pixels, dp and
 * CSS px. Both measurements are cached in Settings, and a zero reading never replaces a positive
 * cached value, so a later lookup that fails keeps the last good inset. Pages receive the values
 * in three ways: markup spliced into local HTML before it loads, a script evaluated on the current
 * page, and a JavaScript interface named NativeSafeArea that can be queried at any time. All three
 * read their values from the same cache through resolveSafeAreaInsets or the same getters.
 */
package io.nekohasekai.sfa.utils

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import io.nekohasekai.sfa.database.Settings
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale
import kotlin.math.max
import org.json.JSONObject

object WebSafeAreaManager {

    /**
     * Matched case-insensitively, and only the first occurrence is used.
     */
    private const val HEAD_END_TAG = "</head>"
    private const val STATUS_BAR_HEIGHT_RES_NAME = "status_bar_height"

    /**
     * Px fields are device pixels, Dp fields are px divided by screen density, and CssPx fields
     * are the Dp values after clamping, which is what the page styles use.
     */
    data class SafeAreaInsets(
        val topPx: Int,
        val topDp: Float,
        val topCssPx: Float,
        val bottomPx: Int,
        val bottomDp: Float,
        val bottomCssPx: Float,
    )

    /**
     * Holds the application context passed in by attachJavascriptBridge. Its bottom values come
     * only from the cached Settings value, because it has no WebView from which to read live
     * insets.
     */
    class NativeSafeAreaBridge(private val context: Context) {
        @JavascriptInterface
        fun getStatusBarSafeTopDp(): Float = WebSafeAreaManager.getStatusBarSafeTopDp(context)

        @JavascriptInterface
        fun getStatusBarSafeTopPx(): Int = WebSafeAreaManager.getStatusBarSafeTopPx(context)

        @JavascriptInterface
        fun getNavigationBarSafeBottomDp(): Float {
            val density = context.resources.displayMetrics.density
            // With a zero or negative density, the raw pixel count is returned as the dp value,
            // which avoids dividing by zero.
            if (density <= 0f) return Settings.navigationBarSafeBottomPx.toFloat()
            return Settings.navigationBarSafeBottomPx / density
        }

        @JavascriptInterface
        fun getNavigationBarSafeBottomPx(): Int = Settings.navigationBarSafeBottomPx

        @JavascriptInterface
        fun getSafeAreaInsets(): String {
            // top and topCssPx take the same clamp as resolveSafeAreaInsets, so they match the injected values.
            val topCssPx = max(WebSafeAreaManager.getStatusBarSafeTopDp(context), 24f)
            return JSONObject().apply {
                put("top", topCssPx)
                put("topPx", WebSafeAreaManager.getStatusBarSafeTopPx(context))
                put("topDp", WebSafeAreaManager.getStatusBarSafeTopDp(context))
                put("topCssPx", topCssPx)
                put("bottom", getNavigationBarSafeBottomDp())
                put("bottomPx", getNavigationBarSafeBottomPx())
                put("bottomDp", getNavigationBarSafeBottomDp())
                put("bottomCssPx", getNavigationBarSafeBottomDp())
            }.toString()
        }
    }

    /**
     * Overwrites the cache when a positive height is read, or when nothing is cached yet, in which
     * case a 0 may be stored.
     */
    fun initialize(context: Context) {
        val statusTopPx = resolveStatusBarHeightPx(context)
        if (statusTopPx > 0 || Settings.statusBarSafeTopPx == 0) {
            Settings.statusBarSafeTopPx = statusTopPx
        }
    }

    fun getStatusBarSafeTopPx(context: Context): Int {
        val cachedTopPx = Settings.statusBarSafeTopPx
        // A stored 0 is not trusted, so each call goes back to the resource lookup until that
        // lookup returns a positive height.
        if (cachedTopPx > 0) {
            return cachedTopPx
        }
        return resolveStatusBarHeightPx(context).also {
            Settings.statusBarSafeTopPx = it
        }
    }

    /**
     * For example, 63 px at density 2.625 gives 24 dp. A zero or negative density returns the
     * pixel count unchanged.
     */
    fun getStatusBarSafeTopDp(context: Context): Float {
        val density = context.resources.displayMetrics.density
        if (density <= 0f) {
            return getStatusBarSafeTopPx(context).toFloat()
        }
        return getStatusBarSafeTopPx(context) / density
    }

    fun getNavigationBarSafeBottomPx(webView: WebView): Int {
        val cachedBottomPx = Settings.navigationBarSafeBottomPx
        // Falls back to the cached value while the view has no root insets
        val bottomPx = ViewCompat.getRootWindowInsets(webView)
            ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom
            ?: cachedBottomPx

        // Same write-back rule as initialize: a 0 from live insets never replaces a positive
        // cached bottom.
        if (bottomPx > 0 || cachedBottomPx == 0) {
            Settings.navigationBarSafeBottomPx = bottomPx
        }
        return bottomPx
    }

    fun getNavigationBarSafeBottomDp(webView: WebView, context: Context): Float {
        val density = context.resources.displayMetrics.density
        if (density <= 0f) {
            return getNavigationBarSafeBottomPx(webView).toFloat()
        }
        return getNavigationBarSafeBottomPx(webView) / density
    }

    /**
     * Uses the application context, so the bridge doesn't keep an Activity alive for as long as
     * the WebView holds it.
     */
    fun attachJavascriptBridge(webView: WebView, context: Context) =    webView.addJavascriptInterface(
        NativeSafeAreaBridge(context.applicationContext),
        "NativeSafeArea"
    )

    /**
     * Runs in whatever page is currently loaded, so the values can be refreshed without reloading.
     * The null callback discards the script's result.
     */
    fun injectToWebView(webView: WebView, context: Context) {
        webView.evaluateJavascript(buildInjectionScript(webView, context.applicationContext), null)
    }

    /**
     * The asset is decoded as UTF-8, and the stream is closed by use. A missing asset makes open
     * throw before the WebView is touched.
     */
    fun loadLocalHtml(webView: WebView, context: Context, assetPath: String) {
        val htmlContent = context.assets.open(assetPath).use { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()
        }
        val baseUrl = buildBaseUrl(assetPath)
        webView.loadDataWithBaseURL(
            baseUrl,
            injectHeadMarkup(htmlContent, webView, context.applicationContext),
            "text/html",
            "UTF-8",
            null,
        )
    }

    private fun buildInjectionScript(webView: WebView, context: Context): String {
        val insets = resolveSafeAreaInsets(webView, context)
        // The JSON text is spliced directly into the script as an object literal. The top key
        // carries the clamped CSS value, not the raw dp.
        val payload = JSONObject().apply {
            put("top", insets.topCssPx.toDouble())
            put("topPx", insets.topPx)
            put("topDp", insets.topDp.toDouble())
            put("topCssPx", insets.topCssPx.toDouble())
            put("bottom", insets.bottomCssPx.toDouble())
            put("bottomPx", insets.bottomPx)
            put("bottomDp", insets.bottomDp.toDouble())
            put("bottomCssPx", insets.bottomCssPx.toDouble())
        }.toString()

        // Object.assign keeps any keys a page already put on window.__nativeSafeArea, and new
        // values override old ones. Each try block lets the remaining steps run if the style or
        // localStorage step throws.
        return """
            (function() {
                var safeArea = $payload;
                window.__nativeSafeArea = Object.assign({}, window.__nativeSafeArea || {}, safeArea);
                window.getNativeSafeAreaTop = function() { return safeArea.topCssPx; };
                window.getNativeSafeAreaBottom = function() { return safeArea.bottomCssPx; };
                window.getNativeSafeAreaInsets = function() { return safeArea; };
                try {
                    document.documentElement.style.setProperty('--native-safe-area-top', safeArea.topCssPx + 'px');
                    document.documentElement.style.setProperty('--native-safe-area-bottom', safeArea.bottomCssPx + 'px');
                } catch (e) {}
                try {
                    localStorage.setItem('__native_safe_area_top_px', String(safeArea.topPx));
                    localStorage.setItem('__native_safe_area_top_css_px', String(safeArea.topCssPx));
                    localStorage.setItem('__native_safe_area_top_dp', String(safeArea.topDp));
                    localStorage.setItem('__native_safe_area_bottom_px', String(safeArea.bottomPx));
                    localStorage.setItem('__native_safe_area_bottom_css_px', String(safeArea.bottomCssPx));
                    localStorage.setItem('__native_safe_area_bottom_dp', String(safeArea.bottomDp));
                } catch (e) {}
            })();
        """.trimIndent()
    }

    /**
     * Emits the same globals and localStorage keys as buildInjectionScript. It also emits a style
     * block, so the CSS variables exist before the body is parsed.
     */
    private fun buildHeadMarkup(webView: WebView, context: Context): String {
        val insets = resolveSafeAreaInsets(webView, context)
        // Numbers are written as text here, so they go through formatCssPx to get a dot decimal
        // separator.
        val topCssPx = formatCssPx(insets.topCssPx)
        val bottomCssPx = formatCssPx(insets.bottomCssPx)
        return """
            <style>:root{--native-safe-area-top:${topCssPx}px;--native-safe-area-bottom:${bottomCssPx}px;}</style>
            <script>
            (function(){
              var safeArea={top:$topCssPx,topDp:${formatCssPx(insets.topDp)},topPx:${insets.topPx},topCssPx:$topCssPx,bottom:$bottomCssPx,bottomDp:${formatCssPx(insets.bottomDp)},bottomPx:${insets.bottomPx},bottomCssPx:$bottomCssPx};
              window.__nativeSafeArea=Object.assign({},window.__nativeSafeArea||{},safeArea);
              window.getNativeSafeAreaTop=function(){return safeArea.topCssPx;};
              window.getNativeSafeAreaBottom=function(){return safeArea.bottomCssPx;};
              window.getNativeSafeAreaInsets=function(){return safeArea;};
              try{localStorage.setItem('__native_safe_area_top_px',String(safeArea.topPx));}catch(e){}
              try{localStorage.setItem('__native_safe_area_top_css_px',String(safeArea.topCssPx));}catch(e){}
              try{localStorage.setItem('__native_safe_area_top_dp',String(safeArea.topDp));}catch(e){}
              try{localStorage.setItem('__native_safe_area_bottom_px',String(safeArea.bottomPx));}catch(e){}
              try{localStorage.setItem('__native_safe_area_bottom_css_px',String(safeArea.bottomCssPx));}catch(e){}
              try{localStorage.setItem('__native_safe_area_bottom_dp',String(safeArea.bottomDp));}catch(e){}
            })();
            </script>
        """.trimIndent()
    }

    private fun resolveSafeAreaInsets(webView: WebView, context: Context): SafeAreaInsets {
        val topPx = getStatusBarSafeTopPx(context)
        val topDp = getStatusBarSafeTopDp(context)
        // Reads the live insets and may update the cached bottom value as a side effect, as
        // getNavigationBarSafeBottomDp does again on the next line.
        val bottomPx = getNavigationBarSafeBottomPx(webView)
        val bottomDp = getNavigationBarSafeBottomDp(webView, context)
        return SafeAreaInsets(
            topPx = topPx,
            topDp = topDp,
            topCssPx = max(topDp, 24f),
            bottomPx = bottomPx,
            bottomDp = bottomDp,
            bottomCssPx = max(bottomDp, 0f),
        )
    }

    private fun formatCssPx(value: Float): String {
        // Locale.US guarantees a dot separator, so 24.5 becomes "24.50" rather than "24,50", which
        // would break the CSS and the JS literal.
        return String.format(Locale.US, "%.2f", value)
    }

    private fun injectHeadMarkup(htmlContent: String, webView: WebView, context: Context): String {
        val headMarkup = buildHeadMarkup(webView, context)
        val headEndIndex = htmlContent.indexOf(HEAD_END_TAG, ignoreCase = true)
        // HTML without a head tag gets the markup at the very start of the document instead.
        if (headEndIndex < 0) {
            return headMarkup + htmlContent
        }

        // Inserts the markup just before the closing head tag, so it runs after the page's own
        // head content.
        return buildString(htmlContent.length + headMarkup.length) {
            append(htmlContent, 0, headEndIndex)
            append(headMarkup)
            append(htmlContent.substring(headEndIndex))
        }
    }

    private fun buildBaseUrl(assetPath: String): String {
        val lastSlashIndex = assetPath.lastIndexOf('/')
        return if (lastSlashIndex >= 0) {
            "file:///android_asset/${assetPath.substring(0, lastSlashIndex + 1)}"
        } else {
            "file:///android_asset/"
        }
    }

    private fun resolveStatusBarHeightPx(context: Context): Int {
        val resourceId = context.resources.getIdentifier(STATUS_BAR_HEIGHT_RES_NAME, "dimen", "android")
        // getIdentifier returns 0 when the platform has no such dimen, and that 0 is passed on to
        // callers as "unknown".
        if (resourceId <= 0) {
            return 0
        }
        return context.resources.getDimensionPixelSize(resourceId)
    }
}
