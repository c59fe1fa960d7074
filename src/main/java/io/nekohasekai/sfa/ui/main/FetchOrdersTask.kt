/*
 * Fetches the user's orders through AuthService and passes them to the page's onOrdersFetched
 * function in myWebView. Both outcomes are posted to bridge.mainHandler. On success the response
 * text goes to the page unchanged. On failure the message is cleaned, shown in a short Toast and
 * logged, and the page is still called so it always gets a reply.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import java.util.regex.Pattern

class FetchOrdersTask(private val userToken: String, private val bridge: MyFragment.MyPageBridge) {

    suspend fun execute() {
        val result = AuthService.fetchOrders(userToken)
        result.onSuccess { jsonRes ->
            bridge.mainHandler.post {
                showOrders(jsonRes)
            }
        }.onFailure { e ->
            bridge.mainHandler.post {
                showOrdersError(e)
            }
        }
    }

    private fun showOrders(jsonRes: String) {
        val js = "if (typeof onOrdersFetched === 'function') { onOrdersFetched($jsonRes); }"
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
    }

    private fun showOrdersError(e: Throwable) {
        var detail = e.message ?: "获取订单列表失败"
        // Strip a leading "[code]" prefix from the error message
        val pattern = Pattern.compile("^\\[\\d+\\]\\s*")
        val matcher = pattern.matcher(detail)
        // For example, "[500] Server busy" becomes "Server busy". The ^ anchor means only a prefix
        // at the very start is removed, and a message without one is left as it is.
        detail = matcher.replaceAll("")

        Log.e("MyPageBridge", "Fetch orders failed", e)
        Toast.makeText(bridge.context, detail, Toast.LENGTH_SHORT).show()
        // The quotes make this a JS string literal, so the callback receives the text [] where the
        // success path inserts jsonRes as code.
        val emptyArray = "'[]'"
        val js = "if (typeof onOrdersFetched === 'function') { onOrdersFetched($emptyArray); }"
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
    }

    /** The result handlers, for the dispatchers that post them. */
    companion object {
        @JvmStatic
        fun notifySuccess(bridge: MyFragment.MyPageBridge, jsonRes: String) = FetchOrdersTask("", bridge).showOrders(jsonRes)

        @JvmStatic
        fun notifyFailure(e: Throwable, bridge: MyFragment.MyPageBridge) = FetchOrdersTask("", bridge).showOrdersError(e)
    }
}
