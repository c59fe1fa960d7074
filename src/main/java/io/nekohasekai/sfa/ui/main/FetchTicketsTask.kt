package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import java.util.regex.Pattern

class FetchTicketsTask(private val userToken: String, private val bridge: MyFragment.MyPageBridge) {

    suspend fun execute() {
        val result = AuthService.fetchTickets(userToken)
        result.onSuccess { jsonRes ->
            bridge.mainHandler.post(MyPageStringRunnable(bridge, jsonRes, 19))
        }.onFailure { e ->
            bridge.mainHandler.post(MyPageThrowableRunnable(e, bridge, 8))
        }
    }

    companion object {
        @JvmStatic
        fun notifySuccess(bridge: MyFragment.MyPageBridge, jsonRes: String) {
            val js = "if (typeof onTicketsFetched === 'function') { onTicketsFetched($jsonRes); }"
            bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
        }

        @JvmStatic
        fun notifyFailure(e: Throwable, bridge: MyFragment.MyPageBridge) {
            var detail = e.message ?: "获取工单列表失败"
            // Strip a leading "[code]" prefix from the error message
            val pattern = Pattern.compile("^\\[\\d+\\]\\s*")
            val matcher = pattern.matcher(detail)
            detail = matcher.replaceAll("")

            Log.e("MyPageBridge", "Fetch tickets failed", e)
            Toast.makeText(bridge.context, detail, Toast.LENGTH_SHORT).show()
            val emptyArray = "'[]'"
            val js = "if (typeof onTicketsFetched === 'function') { onTicketsFetched($emptyArray); }"
            bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
        }
    }
}
