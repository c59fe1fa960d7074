package io.nekohasekai.sfa.ui.main

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.utils.CommandClient

/**
 * 处理速度监控数据
 */
class SpeedMonitoringHandler(private val fragment: DashboardFragment) : CommandClient.Handler {

    companion object {
        fun applyStatus(fragment: DashboardFragment, message: StatusMessage) {
            // Skipped once the view binding is gone.
            fragment.binding?.let { bind ->
                // 处理总流量数据，传递给WebView
                val uploadFormatted = Libbox.formatBytes(message.uplink)
                val downloadFormatted = Libbox.formatBytes(message.downlink)
                val speedUpdateScript = "setSpeedData('$uploadFormatted', '$downloadFormatted')"
                // The script's result is ignored.
                bind.dashboardWebView.evaluateJavascript(speedUpdateScript, null)
            }
        }
    }

    override fun updateStatus(status: StatusMessage) {
        // WebView must be touched on the UI thread; nothing happens without an activity.
        fragment.activity?.runOnUiThread { applyStatus(fragment, status) }
    }
}
