/*
 * Passes a payload to the launch ad web view, but only while that view is visible.
 */
package io.nekohasekai.sfa.ui

internal fun MainActivity.showCachedLaunchAd(payload: String) {
    if (!launchAdVisible) return
    pendingLaunchAdPayload = payload
    // The payload is inserted as is, so it must be a valid JavaScript expression.
    binding.launchAdWebView.evaluateJavascript("window.onNativeHomeData($payload);", null)
}
