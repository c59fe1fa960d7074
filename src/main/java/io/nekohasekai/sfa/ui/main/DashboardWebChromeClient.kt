/*
 * Supplies a WebView chrome client that reports every console message as already handled.
 */
package io.nekohasekai.sfa.ui.main

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class DashboardWebChromeClient : WebChromeClient() {
    // 控制台消息直接吞掉
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        return true
    }
}
