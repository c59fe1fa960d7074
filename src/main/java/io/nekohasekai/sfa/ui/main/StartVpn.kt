/*
 * Starts the VPN from page script in the activity's lifecycle scope. It first makes sure an API
 * profile is selected, then rebuilds the service mode, then reconnects and starts the service on
 * the main thread.
 */
package io.nekohasekai.sfa.ui.main

import android.webkit.JavascriptInterface
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@JavascriptInterface
fun DashboardFragment.WebAppInterface.startVpn(fragment: DashboardFragment) {
    // A null activity means nothing is launched.
    fragment.activity?.lifecycleScope?.launch {
        // 启动前确保当前选中的 API 配置已生成
        ensureApiProfileSelected()
        
        Settings.rebuildServiceMode()
        withContext(Dispatchers.Main) {
            (fragment.activity as? MainActivity)?.reconnect()
            (fragment.activity as? MainActivity)?.startService()
        }
    }
}
