/*
 * Logs a user in with an email and password through AuthService and updates the app and its page
 * in myWebView from the result, always on bridge.mainHandler. Both outcomes re-enable the
 * loginSubmit button through setButtonLoading, so the form is never left in its loading state.
 * Success also refreshes user data, switches the page content and reloads the page one second
 * later. Failure shows the cleaned message in a long Toast.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import java.util.regex.Pattern

class LoginTask(
    private val email: String,
    private val password: String,
    private val bridge: MyFragment.MyPageBridge
) {
    suspend fun execute() {
        AuthService.login(email, password)
            .onSuccess { response ->
                bridge.mainHandler.post {
                    showLoginSuccess(response)
                }
            }
            .onFailure { e ->
                bridge.mainHandler.post {
                    showLoginError(e)
                }
            }
    }

    private fun showLoginSuccess(response: AuthService.LoginResponse) {
        Toast.makeText(bridge.context, "登录成功！", Toast.LENGTH_SHORT).show()

        val js = "if (typeof setButtonLoading === 'function') { setButtonLoading('loginSubmit', false); }"
        // The button is reset first, before refreshUserData and updatePageContent change what the
        // page shows.
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)

        bridge.fragment.refreshUserData()
        bridge.fragment.updatePageContent(true)

        // The reload is queued 1000 ms behind the work above on the same handler, so the Toast and
        // the content switch run before loadMyPage.
        bridge.mainHandler.postDelayed(Runnable {
            bridge.fragment.loadMyPage()
        }, 1000)
    }

    private fun showLoginError(e: Throwable) {
        var detail = e.message ?: "登录失败"
        // Strip a leading "[code]" prefix from the error message
        val pattern = Pattern.compile("^\\[\\d+\\]\\s*")
        val matcher = pattern.matcher(detail)
        // For example, "[401] Wrong password" becomes "Wrong password". Text without a leading
        // bracketed number is kept whole.
        detail = matcher.replaceAll("")

        Toast.makeText(bridge.context, detail, Toast.LENGTH_LONG).show()
        Log.e("MyPageBridge", "Login failed", e)

        val js = "if (typeof setButtonLoading === 'function') { setButtonLoading('loginSubmit', false); }"
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
    }

    /** The result handlers, for the dispatchers that post them. */
    companion object {
        @JvmStatic
        fun reloadMyPage(bridge: MyFragment.MyPageBridge) = bridge.fragment.loadMyPage()

        @JvmStatic
        fun notifyFailure(e: Throwable, bridge: MyFragment.MyPageBridge) = LoginTask("", "", bridge).showLoginError(e)

        @JvmStatic
        fun notifySuccess(bridge: MyFragment.MyPageBridge, response: AuthService.LoginResponse) =
            LoginTask("", "", bridge).showLoginSuccess(response)
    }
}
