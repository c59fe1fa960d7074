/*
 * Fetches the leaderboard for a user token through AuthService and hands the outcome to the page
 * in myWebView through its onLeaderboardFetched function. execute suspends on the request, then
 * posts either branch to bridge.mainHandler, so the WebView is only touched from that handler. A
 * failure never reaches the page as an error: it is logged and replaced by a fixed payload whose
 * data has enabled false and an empty list.
 */
package io.nekohasekai.sfa.ui.main

import android.util.Log
import io.nekohasekai.sfa.utils.AuthService

class FetchLeaderboardTask(private val userToken: String, private val bridge: MyFragment.MyPageBridge) {

    suspend fun execute() {
        val result = AuthService.fetchLeaderboard(userToken)
        result.onSuccess { jsonRes ->
            bridge.mainHandler.post {
                // The typeof guard makes the script a no-op when the page has not defined the
                // callback, rather than raising a ReferenceError in the page.
                val js = "if (typeof onLeaderboardFetched === 'function') { onLeaderboardFetched($jsonRes); }"
                bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
            }
        }.onFailure { e ->
            bridge.mainHandler.post {
                Log.e("MyPageBridge", "Fetch leaderboard failed", e)
                // This is the only failure payload the page ever sees for the leaderboard. No
                // Toast is shown, unlike the orders and tickets paths.
                val emptyData = "{\"code\":\"000000\",\"data\":{\"enabled\":false,\"list\":[]}}"
                val js = "if (typeof onLeaderboardFetched === 'function') { onLeaderboardFetched($emptyData); }"
                bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
            }
        }
    }

    /** The result handlers, for the dispatchers that post them. */
    companion object {
        @JvmStatic
        fun notifySuccess(bridge: MyFragment.MyPageBridge, jsonRes: String) {
            val js = "if (typeof onLeaderboardFetched === 'function') { onLeaderboardFetched($jsonRes); }"
            bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
        }

        @JvmStatic
        fun notifyFailure(e: Throwable, bridge: MyFragment.MyPageBridge) {
            Log.e("MyPageBridge", "Fetch leaderboard failed", e)
            val emptyData = "{\"code\":\"000000\",\"data\":{\"enabled\":false,\"list\":[]}}"
            val js = "if (typeof onLeaderboardFetched === 'function') { onLeaderboardFetched($emptyData); }"
            bridge.fragment.binding.myWebView.evaluateJavascript(js, null)
        }
    }
}
