/*
 * Stores the new version info first, then asks whether the update popup can show yet.
 */
package io.nekohasekai.sfa.ui

import io.nekohasekai.sfa.utils.AuthService

internal fun MainActivity.applyPendingUpdateInfo(info: AuthService.AppVersionInfo) {
    pendingUpdateInfo = info
    maybeShowUpdatePopupIfReady()
}
