/*
 * Confirms an order through AuthService.checkOrder. Success posts a short toast through
 * bridge.mainHandler and calls SubscriptionEventBus.notifySubscriptionUpdated. Failure is logged
 * before posting, then shown as a long toast. Unlike cancellation, this path does not reload the
 * order list.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import io.nekohasekai.sfa.utils.SubscriptionEventBus

suspend fun runCheckOrder(userToken: String, tradeNo: String, bridge: MyFragment.MyPageBridge) {
    AuthService.checkOrder(userToken, tradeNo).onSuccess {
            bridge.mainHandler.post { onCheckOrderSuccess(bridge) }
        }.onFailure { error ->
            Log.e("MyPageBridge", "Check order failed", error)
            bridge.mainHandler.post {
                onCheckOrderError(
                    error, bridge
                )
            }
        }
}

fun onCheckOrderSuccess(bridge: MyFragment.MyPageBridge) {
    Toast.makeText(bridge.context, "订单确认成功", Toast.LENGTH_SHORT).show()
    SubscriptionEventBus.notifySubscriptionUpdated()
}

fun onCheckOrderError(error: Throwable, bridge: MyFragment.MyPageBridge) {
    // A fixed fallback text is used when the throwable has no message; the prefix strip leaves
    // that text unchanged.
    val message = error.message ?: "订单确认失败"
    // Strip a leading "[code]" prefix from the error message
    Toast.makeText(bridge.context, message.replace(Regex("^\\[\\d+]\\s*"), ""), Toast.LENGTH_LONG)
        .show()
}
