/*
 * Fetches the home configuration, stores the two Telegram links on the bridge, and forwards the
 * banners and invite text to the page's onHomeConfigFetched. Parsing happens in the success
 * callback, and its result is posted to mainHandler. A parse error posts a toast instead, and a
 * request failure is only logged, with nothing sent to the page.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import org.json.JSONArray
import org.json.JSONObject

/**
 * 获取首页配置信息
 */
internal suspend fun MyFragment.MyPageBridge.fetchHomeConfig() {
    AuthService.fetchHomeConfig()
        .onSuccess { response ->
            try {
                val json = JSONObject(response)
                val config = json.optJSONObject("config")
                if (config != null) {
                    // Both fields are overwritten only when a config object exists; otherwise they
                    // keep their earlier values.
                    telegramLink = config.optString("telegram_link", "")
                    telegramBusinessLink = config.optString("telegram_business_link", "")
                }
                // The top-level telegram_business_link is a fallback, used when config lacked the
                // key (optString gave "") or the field was still empty. The top-level
                // telegram_link has no such fallback.
                if (telegramBusinessLink.isEmpty()) {
                    telegramBusinessLink = json.optString("telegram_business_link", "")
                }
                val bannerList = json.optJSONArray("bannerList")
                // The precedence here is the reverse of the business link: the top-level
                // invite_page_content comes first and config second.
                var inviteContent = json.optString("invite_page_content", "")
                if (inviteContent.isEmpty() && config != null) {
                    inviteContent = config.optString("invite_page_content", "")
                }
                val result = JSONObject().apply {
                    // A missing bannerList becomes [], so the page always receives both keys.
                    put("bannerList", bannerList ?: JSONArray())
                    put("invite_page_content", inviteContent)
                }
                mainHandler.post { showHomeConfig(result) }
            } catch (e: Exception) {
                Log.e("MyPageBridge", "Failed to parse fetchHomeConfig response", e)
                mainHandler.post { showHomeConfigError() }
            }
        }.onFailure { e ->
            Log.e("MyPageBridge", "fetchHomeConfig failed: ${e.message}")
        }
}

/**
 * 显示首页配置到 WebView
 */
private fun MyFragment.MyPageBridge.showHomeConfig(result: JSONObject) {
    // JSONObject's toString yields JSON text, which serves here as an object literal. The guard is
    // a truthiness test, not a typeof test.
    val script = "if (window.onHomeConfigFetched) { window.onHomeConfigFetched($result); }"
    fragment.binding.myWebView.evaluateJavascript(script, null)
}

/**
 * 显示首页配置加载错误
 */
internal fun MyFragment.MyPageBridge.showHomeConfigError() {
    Toast.makeText(context, "解析首页配置数据失败", Toast.LENGTH_SHORT).show()
}

/** The dispatcher's form of showing the config: the config first, then the bridge. */
fun showHomeConfig(result: JSONObject, bridge: MyFragment.MyPageBridge) = bridge.showHomeConfig(result)
