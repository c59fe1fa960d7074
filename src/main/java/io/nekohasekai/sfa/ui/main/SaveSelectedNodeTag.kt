package io.nekohasekai.sfa.ui.main

import android.util.Log
import kotlinx.coroutines.CancellationException

/**
 * 默认节点保存后，用完整配置更新 API 配置
 */
suspend fun DashboardFragment.saveSelectedNodeTag(tag: String) {
    // Any failure but cancellation is only logged, so the caller never sees an update error.
    try {
        val json = fullConfigJson
        if (json != null) {
            createOrUpdateDynamicProfile(json, tag)
        } else {
            Log.w("DashboardFragment", "fullConfigJson 为空，已保存默认节点但未更新API配置")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("DashboardFragment", "保存默认节点后更新API配置失败", e)
    }
}
