/*
 * Fetches an invite code through AuthService and writes it into the page's registerInviteCode
 * input by running JavaScript in the WebView. The suspend fetch runs in the caller's coroutine,
 * and the UI write is posted back through mainHandler. A failed fetch is only logged, and the
 * input keeps its old value.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log

import io.nekohasekai.sfa.utils.AuthService

import org.json.JSONObject

private suspend fun MyFragment.MyPageBridge.refreshInviteCode() {
    AuthService.fetchInviteCode()
            .onSuccess { inviteCode ->
                mainHandler.post {
                    // 更新注册表单中的邀请码
                    try {
                        // JSONObject.quote wraps the code in double quotes and escapes any quotes
                        // or backslashes, so the value stays a JS string literal. The if(el) guard
                        // leaves the page untouched when the input is not present.
                        val updateJs =
                                "var el = document.getElementById('registerInviteCode'); " +
                                        "if(el) { el.value = ${JSONObject.quote(inviteCode)}; }"
                        fragment.binding.myWebView.evaluateJavascript(updateJs, null)
                    } catch (e: Exception) {
                        Log.e("MyPageBridge", "refreshInviteCode: failed to update input", e)
                    }
                }
            }
            .onFailure { e -> Log.e("MyPageBridge", "refreshInviteCode: fetch failed", e) }
}

internal suspend fun runRefreshInviteCode(bridge: MyFragment.MyPageBridge) = bridge.refreshInviteCode()

/** The result handler, for the dispatcher that posts it. */
fun updateInviteCodeInput(bridge: MyFragment.MyPageBridge, inviteCode: String) {
    val updateJs = "var el = document.getElementById('registerInviteCode'); " +
            "if(el) { el.value = ${JSONObject.quote(inviteCode)}; }"
    bridge.fragment.binding.myWebView.evaluateJavascript(updateJs, null)
}
