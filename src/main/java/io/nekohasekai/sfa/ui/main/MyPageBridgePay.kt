/*
 * Creates an order and optionally checks it out from a suspend function, then hands each outcome
 * to the main thread through posts on the bridge's mainHandler, each carrying a numeric code. The
 * callbacks below run UI work: they record the trade number on the fragment, show toasts and call
 * page functions in the WebView.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import org.json.JSONObject

/**
 * Buys a plan: saves the order, then (when the page chose a payment method) checks it out, which
 * opens the pay URL. Without a method the page gets the trade number and continues the payment
 * itself later.
 */
suspend fun runPay(
    userToken: String, planId: Int, period: String, couponCode: String, method: String,
    bridge: MyFragment.MyPageBridge
) {
    // getOrElse returns from runPay itself, so a failed save posts its error with code 11 and
    // skips the trade-number check and checkout.
    val order = AuthService.saveOrder(userToken, planId, period, couponCode).getOrElse { error ->
        bridge.mainHandler.post(MyPageThrowableRunnable(error, bridge, 11))
        return
    }
    val tradeNo = order.tradeNo
    // A null or empty trade number is posted with code 1 and ends here, since checkout needs one.
    if (tradeNo.isNullOrEmpty()) {
        bridge.mainHandler.post(MyPageSaveOrderResponseRunnable(order, bridge, 1))
        return
    }
    // Posted before the checkout's result, so currentTradeNo is set when that is handled.
    bridge.mainHandler.post(MyPageSaveOrderResponseRunnable(order, bridge, 0))
    if (method.isEmpty()) return
    AuthService.checkout(userToken, tradeNo, method)
        .onSuccess { bridge.mainHandler.post(MyPageCheckoutResponseRunnable(it, bridge, 1)) }
        .onFailure { bridge.mainHandler.post(MyPageThrowableRunnable(it, bridge, 10)) }
}

fun onSaveOrderSucceeded(response: AuthService.SaveOrderResponse, bridge: MyFragment.MyPageBridge) {
    // orEmpty keeps currentTradeNo non-null even if the response lacks a trade number.
    val tradeNo = response.tradeNo.orEmpty()
    bridge.fragment.currentTradeNo = tradeNo
    // JSONObject.quote turns the trade number into a quoted, escaped JavaScript string literal,
    // and the typeof guard makes the call a no-op on pages without onOrderSaved.
    bridge.fragment.binding.myWebView.evaluateJavascript(
        "if (typeof onOrderSaved === 'function') { onOrderSaved(${JSONObject.quote(tradeNo)}); }", null
    )
}

fun onSaveOrderMissingTradeNo(response: AuthService.SaveOrderResponse, bridge: MyFragment.MyPageBridge) {
    Log.e("MyPageBridge", "Save order answered without a trade number: ${response.rawResponse}")
    Toast.makeText(bridge.context, "订单创建失败：未返回订单号", Toast.LENGTH_LONG).show()
    resetPayButton(bridge)
}

fun onSaveOrderFailed(error: Throwable, bridge: MyFragment.MyPageBridge) {
    Log.e("MyPageBridge", "Save order failed", error)
    // Drops a leading bracketed number and its spaces, e.g. "[422] Plan sold out" shows as "Plan
    // sold out".
    val message = (error.message ?: "创建订单失败").replace(Regex("^\\[\\d+]\\s*"), "")
    Toast.makeText(bridge.context, message, Toast.LENGTH_LONG).show()
    resetPayButton(bridge)
}

/** A checkout of a new order ends as a continued payment does: the pay URL opens. */
fun onCheckoutSucceeded(response: AuthService.CheckoutResponse, bridge: MyFragment.MyPageBridge) =
    handleCheckoutResponse(response, bridge)

fun onCheckoutFailed(error: Throwable, bridge: MyFragment.MyPageBridge) = handleCheckoutError(error, bridge)

private fun resetPayButton(bridge: MyFragment.MyPageBridge) {
    // Guarded like onOrderSaved, so pages without resetPayButton are unaffected.
    bridge.fragment.binding.myWebView.evaluateJavascript(
        "if (typeof resetPayButton === 'function') { resetPayButton(); }", null
    )
}
