package io.nekohasekai.sfa.ui.main

internal fun DashboardFragment.evaluateNodesError(error: Exception, callbackName: String) {
    // Escape backslashes first so the message cannot break out of the JS string literal
    val errorMessage = error.message
        ?.replace("\\", "\\\\")
        ?.replace("'", "\\'")
        ?.replace("\n", "\\n")
        ?.replace("\r", "\\r")
        ?: "Unknown error"
    // Single quotes delimit the message, so double quotes need no escaping.
    val errorCallback = "$callbackName(null, '$errorMessage')"
    binding?.dashboardWebView?.evaluateJavascript(errorCallback, null)
}
