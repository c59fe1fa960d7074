/*
 * Loads VPN nodes for the dashboard from a fetched config, falling back to a direct node fetch
 * when no config comes back. A non-empty result is cached, applied through updateVpnNodes and
 * passed as JSON to the page callback. An empty list or any exception is reported to the same
 * callback instead, always on the main thread.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun DashboardFragment.fetchNodesFromApi(callback: String) {
    try {
        val configJson = nodeDataManager.fetchConfigFromApi()
        // This is assigned even when null, so a failed config fetch replaces any earlier config.
        fullConfigJson = configJson

        val nodesList = if (configJson != null) {
            nodeDataManager.parseNodes(configJson)
        } else {
            nodeDataManager.fetchNodes()
        }

        // An empty result skips saveCachedNodes, so the previous cache survives.
        if (nodesList.isNotEmpty()) {
            nodeDataManager.saveCachedNodes(nodesList)

            withContext(Dispatchers.Main) {
                updateVpnNodes(nodesList)
            }

            val nodesJson = JSONArray().apply {
                nodesList.forEach { node ->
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
                evaluateNodesScript(nodesJson, callback, nodesList)
            }
        } else {
            withContext(Dispatchers.Main) {
                evaluateEmptyNodes(callback)
            }
        }
    } catch (e: Exception) {
        Log.e("DashboardFragment", "从API获取节点失败", e)
        withContext(Dispatchers.Main) {
            evaluateNodesError(e, callback)
        }
    }
}
