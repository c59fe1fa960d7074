/*
 * Maps an on/off setting to and from localized labels, so a label from getString parses back
 * through valueOf, and from wraps a raw boolean.
 */
package io.nekohasekai.sfa.constant

import android.content.Context
import io.nekohasekai.sfa.R

enum class EnabledType(val boolValue: Boolean) {
    Enabled(true),
    Disabled(false);

    fun getString(context: Context): String {
        return when (this) {
            Enabled -> context.getString(R.string.enabled)
            Disabled -> context.getString(R.string.disabled)
        }
    }

    companion object {
        /**
         * Any string matching neither label, including text from another locale, yields Disabled
         * rather than an error.
         */
        fun valueOf(context: Context, value: String): EnabledType {
            return when {
                value.equals(context.getString(R.string.enabled)) -> Enabled
                value.equals(context.getString(R.string.disabled)) -> Disabled
                else -> Disabled
            }
        }

        fun from(value: Boolean): EnabledType {
            return if (value) Enabled else Disabled
        }
    }
}
