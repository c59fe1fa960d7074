/*
 * Predicate object that accepts only Inet4Address values and rejects null and other types.
 */
package io.nekohasekai.sfa.utils

import java.net.Inet4Address

object Inet4AddressFilter : Function1<Any?, Boolean> {
    override fun invoke(value: Any?): Boolean {
        return value is Inet4Address
    }
}
