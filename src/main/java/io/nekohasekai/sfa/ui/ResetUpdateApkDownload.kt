/*
 * Returns the download to idle with progress -1 like a failure, but with an empty message.
 */
package io.nekohasekai.sfa.ui

internal fun MainActivity.resetUpdateApkDownload() {
    isDownloadingUpdateApk = false
    updateDownloadProgress = -1
    downloadedUpdateApk = null
    updateDownloadFailedMessage = ""
    emitDownloadStateToWeb()
}
