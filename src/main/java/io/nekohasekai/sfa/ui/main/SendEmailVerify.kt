/*
 * Requests an email verification code through AuthService and reports the result on the main
 * thread with a toast and a call into the page's JavaScript. Success calls onSendCodeSuccess, and
 * failure calls onSendCodeFail with the error text. Each JS call is guarded by a typeof check, so
 * a page that lacks the handler ignores it. The standalone show functions carry out the same two
 * outcomes for callers that already hold the result.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast

import io.nekohasekai.sfa.utils.AuthService

import org.json.JSONObject

private suspend fun MyFragment.MyPageBridge.sendEmailVerify(email: String) {
    val result = AuthService.sendEmailVerify(email)
    result.fold(
            onSuccess = { message ->
                mainHandler.post {
                    // The toast text is the message returned by sendEmailVerify, not a fixed
                    // string.
                    Toast.makeText(
                                    context,
                                    message,
                                    Toast.LENGTH_SHORT,
                            )
                            .show()
                    // 前端倒计时由 JS 处理，这里只处理成功回调
                    fragment.binding.myWebView.evaluateJavascript(
                            "if (typeof onSendCodeSuccess === 'function') { onSendCodeSuccess(); }",
                            null,
                    )
                }
            },
            onFailure = { e ->
                mainHandler.post {
                    // Unlike registration and transfer, this path strips no [digits] prefix, so
                    // the message reaches the log, the toast and the page as received.
                    val error = e.message ?: "发送验证码失败"
                    Log.e("MyPageBridge", "sendEmailVerify failed: $error")
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                    // JSONObject.quote turns the error into a quoted JS string literal, so quotes
                    // or newlines in a server message cannot break the script.
                    fragment.binding.myWebView.evaluateJavascript(
                            "if (typeof onSendCodeFail === 'function') { onSendCodeFail(${JSONObject.quote(error)}); }",
                            null,
                    )
                }
            },
    )
}

internal suspend fun runSendEmailVerify(bridge: MyFragment.MyPageBridge, email: String) = bridge.sendEmailVerify(email)

/** The result handlers, for the dispatchers that post them. */
fun showSendEmailSuccess(bridge: MyFragment.MyPageBridge, message: String) {
    Toast.makeText(bridge.context, message, Toast.LENGTH_SHORT).show()
    bridge.fragment.binding.myWebView.evaluateJavascript(
            "if (typeof onSendCodeSuccess === 'function') { onSendCodeSuccess(); }",
            null,
    )
}

fun showSendEmailError(e: Throwable, bridge: MyFragment.MyPageBridge) {
    val error = e.message ?: "发送验证码失败"
    Log.e("MyPageBridge", "sendEmailVerify failed: $error")
    Toast.makeText(bridge.context, error, Toast.LENGTH_SHORT).show()
    bridge.fragment.binding.myWebView.evaluateJavascript(
            "if (typeof onSendCodeFail === 'function') { onSendCodeFail(${JSONObject.quote(error)}); }",
            null,
    )
}
