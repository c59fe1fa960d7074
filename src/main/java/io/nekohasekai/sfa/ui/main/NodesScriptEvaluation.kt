/*
 * Escapes the node JSON for a single-quoted JS string, passes it through JSON.parse to the named
 * callback with a null error, and logs the count.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import io.nekohasekai.sfa.database.VpnNode

internal fun DashboardFragment.evaluateNodesScript(
    nodesJson: String,
    callbackName: String,
    nodes: List<VpnNode>,
) {
    val escapedJson = nodesJson
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")

    val callbackScript = "$callbackName(JSON.parse('$escapedJson'), null)"
    binding?.dashboardWebView?.evaluateJavascript(callbackScript, null)

    Log.d("DashboardFragment", "返回API节点: ${nodes.size} 个")
}
