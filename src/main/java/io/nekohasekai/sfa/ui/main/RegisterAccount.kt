/*
 * Submits a registration through AuthService and applies the outcome on the main thread. On
 * success it shows a toast, clears the submit button's loading state in the page, refreshes user
 * data and page content, and reloads the page a second later. On failure it shows the message
 * without any leading bracketed status code and clears the loading state. The top-level handlers
 * repeat these steps as standalone functions that take the bridge explicitly.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast

import io.nekohasekai.sfa.utils.AuthService

private suspend fun MyFragment.MyPageBridge.registerAccount(
        email: String,
        password: String,
        confirmPassword: String,
        inviteCode: String,
        verificationCode: String
) {
    val result =
            AuthService.register(
                    email,
                    password,
                    confirmPassword,
                    inviteCode,
                    verificationCode,
            )
    result.fold(
            onSuccess = { registerResponse ->
                mainHandler.post {
                    // 注册成功，显示提示
                    Toast.makeText(context, "注册成功！", Toast.LENGTH_SHORT).show()
                    // The typeof guard turns the call into a no-op when the loaded page defines no
                    // setButtonLoading, so resetting the button cannot throw in JS.
                    fragment.binding.myWebView.evaluateJavascript(
                            "if (typeof setButtonLoading === 'function') { setButtonLoading('registerSubmit', false); }",
                            null
                    )
                    // 刷新页面内容
                    fragment.refreshUserData()
                    // loadMyPage is queued on the same handler to run 1000 ms after these updates,
                    // so the toast and refreshed content show first.
                    fragment.updatePageContent(true)
                    // 延迟重新加载页面
                    mainHandler.postDelayed({ fragment.loadMyPage() }, 1000)
                }
            },
            onFailure = { e ->
                mainHandler.post {
                    // A null message falls back to the default text. The regex then strips one
                    // leading [digits] prefix plus the spaces after it, so "[422] Email taken"
                    // becomes "Email taken", and a message without the prefix passes through
                    // unchanged.
                    val msg = e.message ?: "注册失败"
                    // 如果消息以状态码开头 [%d]，则过滤掉该前缀
                    val cleanMsg = msg.replace(Regex("^\\[\\d+\\]\\s*"), "")
                    Toast.makeText(context, cleanMsg, Toast.LENGTH_LONG).show()
                    Log.e("MyPageBridge", "Register failed", e)
                    // 重置按钮状态
                    fragment.binding.myWebView.evaluateJavascript(
                            "if (typeof setButtonLoading === 'function') { setButtonLoading('registerSubmit', false); }",
                            null
                    )
                }
            },
    )
}

internal suspend fun runRegisterAccount(
        bridge: MyFragment.MyPageBridge,
        email: String,
        password: String,
        confirmPassword: String,
        inviteCode: String,
        verificationCode: String
) = bridge.registerAccount(email, password, confirmPassword, inviteCode, verificationCode)

/** The result handlers, for the dispatchers that post them. */
fun reloadMyPage(bridge: MyFragment.MyPageBridge) = bridge.fragment.loadMyPage()

/**
 * Runs the same steps as the failure branch above, outside the coroutine. It touches the Toast and
 * the WebView, so it has to run on the main thread.
 */
fun handleRegisterError(e: Throwable, bridge: MyFragment.MyPageBridge) {
    val msg = e.message ?: "注册失败"
    val cleanMsg = msg.replace(Regex("^\\[\\d+\\]\\s*"), "")
    Toast.makeText(bridge.context, cleanMsg, Toast.LENGTH_LONG).show()
    Log.e("MyPageBridge", "Register failed", e)
    bridge.fragment.binding.myWebView.evaluateJavascript(
            "if (typeof setButtonLoading === 'function') { setButtonLoading('registerSubmit', false); }",
            null
    )
}

/** The success handler, for the dispatcher that posts it: the same steps as registerAccount's. */
fun handleRegisterResponse(bridge: MyFragment.MyPageBridge, registerResponse: AuthService.RegisterResponse) {
    Toast.makeText(bridge.context, "注册成功！", Toast.LENGTH_SHORT).show()
    bridge.fragment.binding.myWebView.evaluateJavascript(
            "if (typeof setButtonLoading === 'function') { setButtonLoading('registerSubmit', false); }",
            null
    )
    bridge.fragment.refreshUserData()
    bridge.fragment.updatePageContent(true)
    // The reload is scheduled as MyPageBridgeTask with argument 28 after 1000 ms, not by calling
    // loadMyPage directly.
    bridge.mainHandler.postDelayed(MyPageBridgeTask(bridge, 28), 1000)
}
