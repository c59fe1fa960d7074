/*
 * Checks a coupon code against a plan through AuthService.checkCoupon and passes the result to the
 * page's JavaScript onCouponChecked, posted through bridge.mainHandler. Success passes the raw
 * result string through. Failure logs the error and sends a JSON object with code "error" and the
 * message, so the page gets the same callback either way.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import io.nekohasekai.sfa.utils.AuthService
import org.json.JSONObject

suspend fun runCheckCoupon(
    userToken: String, couponCode: String, planId: Int, bridge: MyFragment.MyPageBridge
) {
    AuthService.checkCoupon(userToken, couponCode, planId).onSuccess { result ->
            bridge.mainHandler.post { onCheckCouponSuccess(bridge, result) }
        }.onFailure { error ->
            bridge.mainHandler.post {
                onCheckCouponError(
                    error, bridge
                )
            }
        }
}

fun onCheckCouponSuccess(bridge: MyFragment.MyPageBridge, result: String) {
    // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
    // doubled again: it's becomes it\'s inside the '...' literal.
    val escaped = result.replace("\\", "\\\\").replace("'", "\\'")
    bridge.fragment.binding.myWebView.evaluateJavascript("onCouponChecked('$escaped')", null)
}

fun onCheckCouponError(error: Throwable, bridge: MyFragment.MyPageBridge) {
    val msg = error.message ?: "校验失败"
    Log.e("MyPageBridge", "Coupon check failed", error)
    // Build the JSON payload safely, then escape it for the single-quoted JS string
    val payload = JSONObject().put("code", "error").put("msg", msg).toString()
        .replace("\\", "\\\\").replace("'", "\\'")
    bridge.fragment.binding.myWebView.evaluateJavascript(
        "onCouponChecked('$payload')", null
    )
}
