/*
 * Calls the named page callback with an empty node list and null error.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log

internal fun DashboardFragment.evaluateEmptyNodes(callbackName: String) {
    val script = "$callbackName([], null)"
    binding?.dashboardWebView?.evaluateJavascript(script, null)
    Log.d("DashboardFragment", "API返回空节点列表")
}
