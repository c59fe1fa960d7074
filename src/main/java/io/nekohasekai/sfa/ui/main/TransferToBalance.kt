/*
 * Moves commission into the wallet balance through AuthService. On success it re-reads the user
 * info and pushes the new wallet and commission balances into the fragment and both page views.
 * Every path ends in notifyTransferActionDone: after a failed transfer, after a failed refresh,
 * and after a full success. The success branch posts only its first step to mainHandler, while the
 * user-info fetch and the view updates run in the calling coroutine.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast

import io.nekohasekai.sfa.utils.AuthService

private suspend fun MyFragment.MyPageBridge.transferToBalance(userToken: String, amount: String) {
    val result = AuthService.transferCommission(userToken, amount)

    // The transfer's returned value is ignored, and only success triggers the refresh. A failed
    // refresh is logged and neither undoes nor reports the transfer.
    result.fold(
            onSuccess = {
                mainHandler.post(MyPageBridgeRunnable(this, 0))
                // 划转成功后，刷新用户信息
                AuthService.getUserInfo(userToken)
                        .fold(
                                onSuccess = { userInfo ->
                                    // 更新当前钱包余额和佣金余额
                                    fragment.lastWalletBalance = userInfo.balance
                                    fragment.lastCommissionBalance = userInfo.commissionBalance
                                    // 更新页面显示
                                    fragment.updatePageContent(true)
                                    fragment.updateTransferPageContent()
                                    // 清空输入框
                                    fragment.binding.myWebView.evaluateJavascript(
                                            "if (window.clearTransferAmount) { window.clearTransferAmount(); }",
                                            null,
                                    )
                                    // 通知 JS 划转完成（恢复按钮状态）
                                    notifyTransferActionDone()
                                },
                                onFailure = { e ->
                                    Log.e("MyPageBridge", "Failed to refresh balance", e)
                                    // 刷新失败不影响主流程，但需要恢复按钮状态
                                    notifyTransferActionDone()
                                },
                        )
            },
            onFailure = { e ->
                mainHandler.post {
                    // A null message becomes the default text. A leading status is then removed,
                    // so "[400] Insufficient commission" shows as "Insufficient commission".
                    val msg = e.message ?: "划转失败"
                    // 如果消息以状态码开头 [%d]，则过滤掉该前缀
                    val cleanMsg = msg.replace(Regex("^\\[\\d+\\]\\s*"), "")
                    Toast.makeText(context, cleanMsg, Toast.LENGTH_LONG).show()
                    // 划转失败，恢复按钮状态
                    notifyTransferActionDone()
                }
            },
    )
}

internal suspend fun runTransferToBalance(bridge: MyFragment.MyPageBridge, userToken: String, amount: String) =
    bridge.transferToBalance(userToken, amount)

/** The result handlers, for the dispatchers that post them. */
fun showTransferSuccess(bridge: MyFragment.MyPageBridge) {
    // Shows only a fixed success toast and leaves the balance refresh and the button restore to
    // the caller.
    Toast.makeText(bridge.context, "划转成功", Toast.LENGTH_SHORT).show()
}

fun showTransferError(e: Throwable, bridge: MyFragment.MyPageBridge) {
    // Strips the same [digits] prefix as the failure branch above in one expression, before the
    // toast and the button restore.
    val cleanMsg = (e.message ?: "划转失败").replace(Regex("^\\[\\d+\\]\\s*"), "")
    Toast.makeText(bridge.context, cleanMsg, Toast.LENGTH_LONG).show()
    bridge.notifyTransferActionDone()
}
