/*
 * Cancels an order through AuthService.cancelOrder and posts the outcome through
 * bridge.mainHandler. On success it shows a short toast and reloads the order list with
 * bridge.fetchOrders. On failure it shows the error text in a long toast and logs the throwable.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService

suspend fun runCancelOrder(userToken: String, tradeNo: String, bridge: MyFragment.MyPageBridge) {
    AuthService.cancelOrder(userToken, tradeNo)
        .onSuccess { bridge.mainHandler.post { onCancelOrderSuccess(bridge) } }
        .onFailure { error -> bridge.mainHandler.post { onCancelOrderError(error, bridge) } }
}

fun onCancelOrderSuccess(bridge: MyFragment.MyPageBridge) {
    Toast.makeText(bridge.context, "订单已取消", Toast.LENGTH_SHORT).show()
    bridge.fetchOrders()
}

fun onCancelOrderError(error: Throwable, bridge: MyFragment.MyPageBridge) {
    // A fixed fallback text is used when the throwable has no message, so "[403] Forbidden" shows
    // as "Forbidden".
    val message = error.message ?: "取消订单失败"
    // Strip a leading "[code]" prefix from the error message
    Toast.makeText(bridge.context, message.replace(Regex("^\\[\\d+]\\s*"), ""), Toast.LENGTH_LONG)
        .show()
    Log.e("MyPageBridge", "Cancel order failed", error)
}
