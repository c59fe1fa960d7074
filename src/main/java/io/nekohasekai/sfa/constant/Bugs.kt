/*
 * Holds flags that are fixed at load time from the running Android release.
 */
package io.nekohasekai.sfa.constant

import android.os.Build

object Bugs {
    // The core works around the platform's network stack on the releases whose stack needs it.
    val fixAndroidStack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}
