/*
 * Watches a TextInputLayout's edit text. The extensions register their listeners through
 * addOnEditTextAttachedListener; the two plain functions attach a watcher at once and do nothing
 * if layout has no edit text yet.
 */
package io.nekohasekai.sfa.ktx

import androidx.core.widget.doAfterTextChanged
import com.google.android.material.textfield.TextInputLayout

/** Clears the layout's error as soon as its edit text holds something. */
fun TextInputLayout.removeErrorIfNotEmpty() = addOnEditTextAttachedListener(InputLayoutListener(this))

/** Hands the new text to the listener on every change of the layout's edit text. */
fun TextInputLayout.addTextChangedListener(listener: (String) -> Any?) =
    addOnEditTextAttachedListener(InputLayoutBindingListener(this, listener))

fun clearErrorOnInput(inputLayout: TextInputLayout, layout: TextInputLayout) {
    // The error cleared is inputLayout's while the text watched is layout's; emptying the text
    // does not bring the error back.
    layout.editText?.doAfterTextChanged { if (!it.isNullOrEmpty()) inputLayout.error = null }
}

fun bindTextChangedListener(inputLayout: TextInputLayout, callback: (String) -> Any?, layout: TextInputLayout) {
    layout.editText?.doAfterTextChanged { callback(it?.toString() ?: "") }
}
