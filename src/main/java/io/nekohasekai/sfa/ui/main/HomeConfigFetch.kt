/*
 * Fetches the home configuration through AuthService, keeps bannerList plus any popup_content, and
 * posts the result to the UI thread through task objects. A bannerList goes to DashboardStatusTask
 * inside a fresh JSON object. If bannerList is missing, the server's text goes to
 * DashboardStringTask. A parse failure goes to DashboardTask. A failed result or a thrown
 * exception is only logged. applyHomeConfig hands the object to the WebView's onHomeConfigFetched
 * hook, and the two Toast helpers show text.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import org.json.JSONObject

/**
 * 获取首页配置 (bannerList)
 */
internal suspend fun DashboardFragment.fetchHomeConfig() {
    try {
        val result = AuthService.fetchHomeConfig()
        
        if (result.isSuccess) {
            val json = result.getOrThrow()
            
            try {
                val jsonObj = JSONObject(json)
                val bannerList = jsonObj.optJSONArray("bannerList")
                
                if (bannerList != null) {
                    val dataObj = JSONObject()
                    dataObj.put("bannerList", bannerList)
                    
                    // 提取弹窗内容
                    val popupContent = jsonObj.optString("popup_content", "")
                        .ifEmpty { jsonObj.optJSONObject("config")?.optString("popup_content", "") ?: "" }
                    
                    if (popupContent.isNotEmpty()) {
                        dataObj.put("popup_content", popupContent)
                    }
                    
                    // If activity is null because the fragment is detached, nothing is posted.
                    activity?.runOnUiThread(DashboardStatusTask(0, dataObj, this))
                } else {
                    // Uses msg first, then message, then the fixed default text.
                    val msg = jsonObj.optString("msg", jsonObj.optString("message", "获取首页配置失败"))
                    Log.e("DashboardFragment", "fetchHomeConfig bannerList missing, msg=$msg")
                    activity?.runOnUiThread(DashboardStringTask(this, msg, 0))
                }
            } catch (e: Exception) {
                Log.e("DashboardFragment", "Failed to parse fetchHomeConfig response", e)
                activity?.runOnUiThread(DashboardTask(this, 0))
            }
        } else {
            Log.e("DashboardFragment", "fetchHomeConfig failed: ${result.exceptionOrNull()?.message}")
        }
    } catch (e: Exception) {
        Log.e("DashboardFragment", "Error in fetchHomeConfig", e)
    }
}

internal fun showHomeConfigMessage(fragment: DashboardFragment, msg: String) {
    Toast.makeText(fragment.requireContext(), msg, Toast.LENGTH_SHORT).show()
}

internal fun showHomeConfigError(fragment: DashboardFragment) {
    Toast.makeText(fragment.requireContext(), "解析首页配置数据失败", Toast.LENGTH_SHORT).show()
}

internal fun applyHomeConfig(dataObj: JSONObject, fragment: DashboardFragment) {
    // 注入到首页 JS
    val script = "if (window.onHomeConfigFetched) { window.onHomeConfigFetched($dataObj); }"
    // The JSONObject is placed inline as its JSON text, so the page receives an object literal.
    fragment.binding?.dashboardWebView?.evaluateJavascript(script, null)
}
