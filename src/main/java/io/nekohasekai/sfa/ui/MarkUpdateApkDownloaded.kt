/*
 * Records a finished APK download with progress 100, the file kept and the failure message
 * cleared, then publishes that state.
 */
package io.nekohasekai.sfa.ui

import java.io.File

internal fun MainActivity.markUpdateApkDownloaded(targetFile: File) {
    isDownloadingUpdateApk = false
    updateDownloadProgress = 100
    downloadedUpdateApk = targetFile
    updateDownloadFailedMessage = ""
    emitDownloadStateToWeb()
}
