/*
 * Shows an import error in a dialog, so it must be called on the main thread.
 */
package io.nekohasekai.sfa.ui

import io.nekohasekai.sfa.ktx.errorDialogBuilder

internal fun MainActivity.showProfileImportError(error: Throwable) {
    this.errorDialogBuilder(error).show()
}
