/*
 * Loads the invite records for the user's promo code and hands them to the page's
 * onCommissionLogsFetched callback. fetchCommissionLogs passes token and params to AuthService
 * unchanged and posts either outcome to mainHandler. A failure is logged and reported to the page
 * as an empty list.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import io.nekohasekai.sfa.utils.AuthService

/**
 * 获取推广码邀请记录
 */
internal suspend fun MyFragment.MyPageBridge.fetchCommissionLogs(
    token: String,
    params: String
) {
    AuthService.fetchCommissionLogPage(token, params)
        .onSuccess { jsonResponse ->
            mainHandler.post { showCommissionLogs(jsonResponse) }
        }.onFailure { e ->
            mainHandler.post { showCommissionLogsError(e) }
        }
}

/**
 * 显示邀请记录
 */
internal fun MyFragment.MyPageBridge.showCommissionLogs(jsonResponse: String) {
    // jsonResponse is spliced in unquoted as a script expression, so it must be JSON text. The
    // typeof check makes the call a no-op when the page has not defined the callback.
    val script = "if (typeof onCommissionLogsFetched === 'function') { onCommissionLogsFetched($jsonResponse); }"
    fragment.binding.myWebView.evaluateJavascript(script, null)
}

/**
 * 显示邀请记录错误
 */
private fun MyFragment.MyPageBridge.showCommissionLogsError(e: Throwable) {
    Log.e("MyPageBridge", "Fetch commission logs failed", e)
    // Sends the same shape as a result but with an empty list, so the callback still receives
    // list-shaped data.
    val script = "if (typeof onCommissionLogsFetched === 'function') { onCommissionLogsFetched({\"code\":\"000000\",\"data\":{\"list\":[]}}); }"
    fragment.binding.myWebView.evaluateJavascript(script, null)
}

/** The dispatchers' form of the error handler: the error first, then the bridge. */
fun showCommissionLogsError(e: Throwable, bridge: MyFragment.MyPageBridge) = bridge.showCommissionLogsError(e)
