/*
 * A three-way setting that converts between stored integers, localized labels and enum constants.
 * value and the Int valueOf are inverses, as are getString and the Context valueOf.
 */
package io.nekohasekai.sfa.constant

import android.content.Context
import io.nekohasekai.sfa.R

enum class PerAppProxyUpdateType {
    Disabled,
    Select,
    Deselect;

    // Stored values: Select is 2 and Deselect is 1
    fun value(): Int {
        return when (this) {
            Disabled -> 0
            Select -> 2
            Deselect -> 1
        }
    }

    fun getString(context: Context): String {
        return when (this) {
            Disabled -> context.getString(R.string.disabled)
            Select -> context.getString(R.string.action_select)
            Deselect -> context.getString(R.string.action_deselect)
        }
    }

    companion object {
        /**
         * Unknown integers such as 3 or -1 throw IllegalArgumentException, while the label parser
         * below falls back instead.
         */
        fun valueOf(value: Int): PerAppProxyUpdateType {
            return when (value) {
                0 -> Disabled
                1 -> Deselect
                2 -> Select
                else -> throw IllegalArgumentException()
            }
        }

        /**
         * Compares against the same resources getString uses, so an unmatched label yields
         * Disabled.
         */
        fun valueOf(context: Context, value: String): PerAppProxyUpdateType {
            return when {
                value.equals(context.getString(R.string.disabled)) -> Disabled
                value.equals(context.getString(R.string.action_select)) -> Select
                value.equals(context.getString(R.string.action_deselect)) -> Deselect
                else -> Disabled
            }
        }
    }
}
