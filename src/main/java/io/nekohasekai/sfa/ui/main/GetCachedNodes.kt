/*
 * Answers a page callback with the locally cached VPN nodes, without any network fetch. The cached
 * list replaces vpnNodes on the main thread and is serialized with the same fields used for
 * fetched nodes. It is then injected into the WebView as a JSON.parse call. Failures call the same
 * callback with null and the error text.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun DashboardFragment.getCachedNodes(callback: String) {
    try {
        val cached = nodeDataManager.loadCachedNodes()

        withContext(Dispatchers.Main) {
            vpnNodes.clear()
            vpnNodes.addAll(cached)
        }

            val nodesJson = JSONArray().apply {
                cached.forEach { node ->
                    put(JSONObject().apply {
                        put("tag", node.tag)
                        put("type", node.type)
                        put("server", node.server)
                        put("serverPort", node.serverPort)
                        put("password", node.password)
                    })
                }
            }.toString()

        withContext(Dispatchers.Main) {
            // Escape so the JSON can sit inside a single-quoted JS string literal
            val escapedJson = nodesJson
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")

            // Backslashes were doubled first, so an apostrophe ends up as \' and not \\'. The page
            // receives (nodes, null).
            val js = "$callback(JSON.parse('$escapedJson'), null)"
            // With no binding, nothing is sent and the callback never fires.
            binding?.dashboardWebView?.evaluateJavascript(js, null)

            Log.d("DashboardFragment", "返回缓存节点: ${cached.size} 个")
        }
    } catch (e: Exception) {
        Log.e("DashboardFragment", "获取缓存节点失败", e)

        withContext(Dispatchers.Main) {
            // JSONObject.quote gives an escaped, quoted literal, so any message text passes safely
            // as the second argument.
            val js = "$callback(null, ${JSONObject.quote(e.message ?: "Unknown error")})"
            binding?.dashboardWebView?.evaluateJavascript(js, null)
        }
    }
}
