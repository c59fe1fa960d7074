/*
 * Builds error dialogs titled with the error string and an OK button with no listener; callers
 * still have to show them.
 */
package io.nekohasekai.sfa.ktx

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.nekohasekai.sfa.R

fun Context.errorDialogBuilder(message: String): MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(this)
    .setTitle(R.string.error_title)
    .setMessage(message)
    .setPositiveButton(R.string.ok, null)

fun Context.errorDialogBuilder(exception: Throwable) = errorDialogBuilder(exception.localizedMessage ?: exception.toString())
