package io.nekohasekai.sfa.ui.main

import android.util.Log

import io.nekohasekai.sfa.utils.AuthService

internal suspend fun MyFragment.MyPageBridge.openPromotionPage(userToken: String) {
    // An empty token skips the stats fetch; a failed fetch is only logged, and the page still
    // loads.
    if (userToken.isNotEmpty()) {
        // 获取邀请统计信息
        AuthService.fetchInviteStats(userToken).onFailure { e ->
            Log.e("MyPageBridge", "fetchInviteStats failed", e)
        }
    }

    // 显示推广邀请页面
    mainHandler.post(MyPageBridgeTask(this, 29))
}

fun loadPromotion(bridge: MyFragment.MyPageBridge) = bridge.fragment.loadPromotionPage()
