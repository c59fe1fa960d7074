/*
 * Appends each script to scripts before delegating to ShadowWebView, so lastEvaluatedJavascript
 * keeps working. scriptsOf reaches the list through Shadow.extract. The shadow never clears the
 * list itself, so tests clear it when they need a fresh record.
 */
package io.nekohasekai.sfa

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Every WebView's shadow in the tests (robolectric.properties): it keeps every script the app runs
 * in the page, not only the last one. One shadow for all tests, since a WebView kept alive from an
 * earlier test would otherwise carry a shadow of another type.
 */
@Implements(WebView::class)
class ShadowRecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Returns the live list, so clearing it also affects what is recorded from then on.
         */
        fun scriptsOf(webView: WebView): MutableList<String> = Shadow.extract<ShadowRecordingWebView>(webView).scripts
    }
}
