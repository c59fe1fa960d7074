/*
 * Pushes traffic figures from the command client into the dashboard WebView. updateStatus hands
 * each StatusMessage to a DashboardStatusTask on the activity's UI thread, and applyStatus writes
 * the numbers into page scripts. The posted script runs later, but setSpeedData is evaluated at
 * once, so setSpeedData reaches the page before the posted block does.
 */
package io.nekohasekai.sfa.ui.main

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.utils.CommandClient

/**
 * 处理速度监控数据
 */
class SpeedMonitoringHandler(private val fragment: DashboardFragment) : CommandClient.Handler {

    companion object {
        @JvmStatic
        fun applyStatus(fragment: DashboardFragment, message: StatusMessage) {
            // The values are read before posting, so the queued block uses this message's numbers,
            // inserted into the script as bare JS numbers.
            val up = message.uplink
            val down = message.downlink
            val upTotal = message.uplinkTotal
            val downTotal = message.downlinkTotal
            fragment.binding?.dashboardWebView?.post {
                // 更新流量统计并刷新页面状态
                val updateWebViewJs = """
                    (function(){
                        try{
                            if (typeof updateUploadStats === 'function') {
                                updateUploadStats($up, $down, $upTotal, $downTotal);
                            }
                            if (typeof updateConnectionStatus === 'function') {
                                const st = document.getElementById('connectionStatus');
                                if (!st || st.textContent === '未连接' || st.textContent === 'Not Connected') {
                                    updateConnectionStatus(true);
                                }
                            }
                            if (typeof refreshNodeList === 'function') { refreshNodeList(); }
                            return 'success';
                        }catch(e){ return 'error: '+e; }
                    })();
                """.trimIndent()
                // No callback is given, so the script's 'success' or error string is discarded.
                fragment.binding?.dashboardWebView?.evaluateJavascript(updateWebViewJs, null)
            }

            // This runs directly rather than through post, and it is skipped silently when the
            // binding is gone.
            fragment.binding?.let { bind ->
                // 处理总流量数据，传递给WebView
                val uploadFormatted = Libbox.formatBytes(message.uplink)
                val downloadFormatted = Libbox.formatBytes(message.downlink)
                val speedUpdateScript = "setSpeedData('$uploadFormatted', '$downloadFormatted')"
                bind.dashboardWebView.evaluateJavascript(speedUpdateScript, null)
            }
        }
    }

    override fun updateStatus(status: StatusMessage) {
        // A detached fragment has no activity, so this update is dropped.
        fragment.activity?.runOnUiThread(DashboardStatusTask(fragment, status))
    }
}
