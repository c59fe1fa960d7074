/*
 * Fetches the user's support tickets through AuthService and forwards them to the page's
 * onTicketsFetched function in myWebView, posting both results to bridge.mainHandler. Failures
 * lose any leading bracketed numeric code, appear as a short Toast and in the log, and then the
 * page is called with a fallback value, so it gets a reply either way.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import java.util.regex.Pattern

class FetchTicketsTask(private val userToken: String, private val bridge: MyFragment.MyPageBridge) {

    suspend fun execute() {
        val result = AuthService.fetchTickets(userToken)
        result.onSuccess { jsonRes ->
            bridge.mainHandler.post {
                showTickets(jsonRes)
            }
        }.onFailure { e ->
            bridge.mainHandler.post {
                showTicketsError(e)
            }
        }
    }

    private fun showTickets(jsonRes: String) {
        val js = "if (typeof onTicketsFetched === 'function') { onTicketsFetched($jsonRes); }"
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
    }

    private fun showTicketsError(e: Throwable) {
        var detail = e.message ?: "获取工单列表失败"
        // Strip a leading "[code]" prefix from the error message
        val pattern = Pattern.compile("^\\[\\d+\\]\\s*")
        val matcher = pattern.matcher(detail)
        // For example, "[403] Forbidden" becomes "Forbidden". If e.message is null, the fixed
        // fallback text is used and passes through unchanged.
        detail = matcher.replaceAll("")

        Log.e("MyPageBridge", "Fetch tickets failed", e)
        Toast.makeText(bridge.context, detail, Toast.LENGTH_SHORT).show()
        // The page receives the quoted text [] here, not the JSON inserted on success.
        val emptyArray = "'[]'"
        val js = "if (typeof onTicketsFetched === 'function') { onTicketsFetched($emptyArray); }"
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
    }

    /** The result handlers, for the dispatchers that post them. */
    companion object {
        @JvmStatic
        fun notifySuccess(bridge: MyFragment.MyPageBridge, jsonRes: String) = FetchTicketsTask("", bridge).showTickets(jsonRes)

        @JvmStatic
        fun notifyFailure(e: Throwable, bridge: MyFragment.MyPageBridge) = FetchTicketsTask("", bridge).showTicketsError(e)
    }
}
