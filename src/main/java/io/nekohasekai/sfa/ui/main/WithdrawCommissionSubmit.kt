/*
 * Sends a commission withdrawal request through the auth service and reports the result on the
 * bridge's main-thread handler. On success it shows a short toast and calls the page's
 * clearWithdrawForm if that function exists. On failure it shows the error text. Both paths end
 * with notifyWithdrawActionDone.
 */
package io.nekohasekai.sfa.ui.main

import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService

internal suspend fun withdrawCommissionSubmit(
    userToken: String,
    withdrawMethod: String,
    trimmedAccount: String,
    bridge: MyFragment.MyPageBridge
) {
    AuthService.submitWithdrawTicket(userToken, withdrawMethod, trimmedAccount)
        .onSuccess {
            // The result arrives on the suspending caller's context, so the toast and the WebView
            // call are posted to the main handler.
            bridge.mainHandler.post {
                onWithdrawSubmitted(bridge)
            }
        }.onFailure { error ->
            bridge.mainHandler.post {
                onWithdrawFailed(error, bridge)
            }
        }
}

internal fun onWithdrawSubmitted(bridge: MyFragment.MyPageBridge) {
    Toast.makeText(bridge.context, "提现申请已提交", Toast.LENGTH_SHORT).show()
    bridge.fragment.binding.myWebView.evaluateJavascript("if (window.clearWithdrawForm) { window.clearWithdrawForm(); }", null)
    // notify pending action
    bridge.notifyWithdrawActionDone()
}

internal fun onWithdrawFailed(error: Throwable, bridge: MyFragment.MyPageBridge) {
    // A fixed fallback text is used when the error carries no message.
    val message = error.message ?: "提交提现失败"
    // 去掉消息开头的 [错误码] 前缀
    val cleanMessage = message.replace(Regex("^\\[\\d+\\]\\s*"), "")
    Toast.makeText(bridge.context, cleanMessage, Toast.LENGTH_LONG).show()
    bridge.notifyWithdrawActionDone()
}
