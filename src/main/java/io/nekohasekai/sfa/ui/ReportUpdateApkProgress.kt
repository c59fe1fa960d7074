/*
 * Changes only the progress value and publishes it, leaving the other download fields as they are.
 */
package io.nekohasekai.sfa.ui

internal fun MainActivity.reportUpdateApkProgress(progress: Int) {
    updateDownloadProgress = progress
    emitDownloadStateToWeb()
}
