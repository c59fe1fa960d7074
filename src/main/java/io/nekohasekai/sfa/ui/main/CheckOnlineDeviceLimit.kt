/*
 * Asks the auth service whether this manual account's token has gone over its online-device count.
 * When it has, a forced logout is posted to the fragment's UI thread. A failed check is only
 * logged.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import io.nekohasekai.sfa.database.ManualAccount
import io.nekohasekai.sfa.utils.AuthService

internal suspend fun checkOnlineDeviceLimit(manualAccount: ManualAccount, fragment: MyFragment) {
    val userToken = manualAccount.userToken
    AuthService.checkOnlineDeviceCount(userToken)
        .onSuccess { isExceeded ->
            if (isExceeded) {
                Log.w("MyFragment", "Online device limit reached, force logout")
                // Posting to the view runs the logout on the main thread. If the fragment has no
                // view at that moment, nothing is posted and no logout happens.
                fragment.view?.post {
                    forceLogout(fragment)
                }
            }
        }.onFailure { error ->
            Log.e("MyFragment", "Online device check failed on resume", error)
        }
}

internal fun forceLogout(fragment: MyFragment) {
    fragment.performForceLogout("你的账号已经被封控请联系客服")
}
