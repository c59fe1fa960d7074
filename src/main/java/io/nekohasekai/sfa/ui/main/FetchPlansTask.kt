/*
 * Fetches the plan list through AuthService and reports it to the page's onPlansFetched(data,
 * error) function in myWebView. Each branch is posted to bridge.mainHandler. Exactly one of the
 * two arguments is non-null: the raw response on success, or an escaped error message on failure,
 * which is logged but not toasted.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import io.nekohasekai.sfa.utils.AuthService

class FetchPlansTask(private val userToken: String, private val bridge: MyFragment.MyPageBridge) {

    suspend fun execute() {
        val result = AuthService.fetchPlans(userToken)
        result.onSuccess { jsonRes ->
            bridge.mainHandler.post {
                showPlans(jsonRes)
            }
        }.onFailure { e ->
            bridge.mainHandler.post {
                showPlansError(e)
            }
        }
    }

    private fun showPlans(jsonRes: String) {
        // The null in the second slot tells the page there was no error.
        val js = "if (typeof onPlansFetched === 'function') { onPlansFetched($jsonRes, null); }"
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
    }

    private fun showPlansError(e: Throwable) {
        val detail = e.message ?: "获取套餐列表失败"
        Log.e("MyPageBridge", "Fetch plans failed", e)
        // Escape the message so it stays inside the single-quoted JS string literal
        val escapedErr = detail.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again. For example, it's becomes it\'s inside the quotes.
        val js = "if (typeof onPlansFetched === 'function') { onPlansFetched(null, '$escapedErr'); }"
        bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
    }

    /** The result handlers, for the dispatchers that post them. */
    companion object {
        @JvmStatic
        fun notifySuccess(bridge: MyFragment.MyPageBridge, jsonRes: String) = FetchPlansTask("", bridge).showPlans(jsonRes)

        @JvmStatic
        fun notifyFailure(e: Throwable, bridge: MyFragment.MyPageBridge) = FetchPlansTask("", bridge).showPlansError(e)
    }
}
