/*
 * Fetches invite statistics only when the user token is non-empty, and logs a failed fetch. It
 * then posts the promotion page load to the main thread whether the fetch succeeded, failed or was
 * skipped.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log

import io.nekohasekai.sfa.utils.AuthService

private suspend fun MyFragment.MyPageBridge.openPromotionPage(userToken: String) {
    // An empty token skips the network call, but the page still loads.
    if (userToken.isNotEmpty()) {
        // 获取邀请统计信息
        AuthService.fetchInviteStats(userToken).onFailure { e ->
            Log.e("MyPageBridge", "fetchInviteStats failed", e)
        }
    }

    // 显示推广邀请页面
    mainHandler.post { fragment.loadPromotionPage() }
}

internal suspend fun runOpenPromotionPage(bridge: MyFragment.MyPageBridge, userToken: String) =
    bridge.openPromotionPage(userToken)

/** The page load, for the dispatcher that posts it. */
fun loadPromotion(bridge: MyFragment.MyPageBridge) = bridge.fragment.loadPromotionPage()
