/*
 * Runs the profile import on the IO dispatcher and suspends until it finishes, with failures
 * handled inside importProfileSafely.
 */
package io.nekohasekai.sfa.ui

import io.nekohasekai.libbox.ProfileContent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importProfileFromIntent(content: ProfileContent?) {
    withContext(Dispatchers.IO) {
        importProfileSafely(content)
    }
}
