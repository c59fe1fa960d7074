/*
 * Imports a profile and turns any failure into an error dialog instead of a thrown exception.
 */
package io.nekohasekai.sfa.ui

import io.nekohasekai.libbox.ProfileContent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importProfileSafely(content: ProfileContent?) {
    runCatching {
        // Null content throws here and is caught like any other import failure.
        importProfile(content!!)
    }.onFailure { error ->
        withContext(Dispatchers.Main) {
            showProfileImportError(error)
        }
    }
}
