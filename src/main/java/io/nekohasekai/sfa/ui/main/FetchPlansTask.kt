package io.nekohasekai.sfa.ui.main

import android.util.Log
import io.nekohasekai.sfa.utils.AuthService

class FetchPlansTask(private val userToken: String, private val bridge: MyFragment.MyPageBridge) {

    suspend fun execute() {
        val result = AuthService.fetchPlans(userToken)
        result.onSuccess { jsonRes ->
            bridge.mainHandler.post(MyPageStringRunnable(bridge, jsonRes, 18))
        }.onFailure { e ->
            bridge.mainHandler.post(MyPageThrowableRunnable(e, bridge, 7))
        }
    }

    companion object {
        @JvmStatic
        fun notifySuccess(bridge: MyFragment.MyPageBridge, jsonRes: String) {
            val js = "if (typeof onPlansFetched === 'function') { onPlansFetched($jsonRes, null); }"
            bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
        }

        @JvmStatic
        fun notifyFailure(e: Throwable, bridge: MyFragment.MyPageBridge) {
            val detail = e.message ?: "获取套餐列表失败"
            Log.e("MyPageBridge", "Fetch plans failed", e)
            // Escape the message so it stays inside the single-quoted JS string literal
            val escapedErr = detail.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
            val js = "if (typeof onPlansFetched === 'function') { onPlansFetched(null, '$escapedErr'); }"
            bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
        }
    }
}
