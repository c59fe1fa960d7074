/*
 * Records a failed APK download with progress -1, no file and the error text, then publishes that
 * state and shows a dialog.
 */
package io.nekohasekai.sfa.ui

import io.nekohasekai.sfa.ktx.errorDialogBuilder

internal fun MainActivity.reportUpdateApkDownloadError(e: Exception) {
    isDownloadingUpdateApk = false
    updateDownloadProgress = -1
    downloadedUpdateApk = null
    // Uses a fixed message when the exception has none.
    updateDownloadFailedMessage = e.localizedMessage ?: "下载失败"
    emitDownloadStateToWeb()
    this.errorDialogBuilder(updateDownloadFailedMessage).show()
}
