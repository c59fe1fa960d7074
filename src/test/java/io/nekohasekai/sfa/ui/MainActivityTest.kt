/*
 * Drives MainActivity under Robolectric against the Panel server, covering bottom navigation and
 * Back, system bar appearance, importing a remote profile from a link, the launch ad, and the
 * update popup's APK download. Tests that keep the activity running past one block store its
 * controller in the shared field, so tearDown can close it. tearDown also clears the latest
 * version set on the Panel server, so the next test starts without an update offer. The JavaScript
 * bridges are called directly, as their pages would call them, and the update tests must let the
 * launch ad's countdown pass before the popup appears.
 */
package io.nekohasekai.sfa.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowInsetsController
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.waitUntil
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.ktx.WindowInsetsKt
import io.nekohasekai.sfa.ui.main.DashboardFragment
import io.nekohasekai.sfa.ui.main.LogFragment
import io.nekohasekai.sfa.ui.main.NavigationFragment
import io.nekohasekai.sfa.ui.main.SettingsFragment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import panelserver.PanelServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so each use fetches the shadow of the main looper; idle() runs queued main-thread
     * tasks such as fragment transactions.
     */
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        // Null when the test closed its own controller through a use block.
        controller?.close()
        Panel.server.clearLatestVersion()
    }

    @Test
    fun bottomNavigationSwitchesDestinations() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            // Idling lets the first fragment transaction commit before the container is checked.
            mainLooper.idle()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment)
            activity.binding.navView.selectedItemId = R.id.navigation_navigation
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is NavigationFragment)
            // After a link followed in the navigation page, Back goes back a page and stays on the tab.
            mainLooper.idle()
            val page = shadowOf(activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView().findViewById<WebView>(R.id.webView))
            // Two history entries let the WebView go back, so Back should be handled by the page
            // and not by the activity's navigation.
            listOf("https://navigation.example/", "https://navigation.example/next").forEach(page::pushEntryToHistory)
            activity.onBackPressedDispatcher.onBackPressed()
            // One goBack call with NavigationFragment still shown means the WebView consumed Back.
            assertEquals(1, page.goBackInvocations)
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is NavigationFragment)
            // The log has no tab: Back returns to the tab it was opened from.
            activity.binding.navView.selectedItemId = R.id.navigation_settings
            // showDestination reaches a screen that has no bottom-bar tab; settings, the tab
            // selected just before, is where Back should land.
            activity.showDestination(R.id.navigation_log)
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LogFragment)
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is SettingsFragment)
        }
    }

    @Test
    fun lightSystemBarsAreSwitchedOffAgain() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val bars = controller.get().window.insetsController!!
            WindowInsetsKt.setLightSystemBars(bars)
            WindowInsetsKt.clearLightSystemBars(bars)
            // The mask checks only the light-status-bar bit, so other appearance flags do not
            // affect the result.
            assertEquals(0, bars.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
    }

    @Test
    fun remoteProfileLinkCreatesTheProfileOnceConfirmed() {
        Panel.use()
        val name = "linked-${System.nanoTime()}"
        // nanoTime makes the profile name unique, so the find below cannot match a profile left by
        // an earlier run.
        val link = Libbox.generateRemoteProfileImportLink(name, "${Panel.url}/profiles/$name.json")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().use {
            mainLooper.idle()
            // The import asks for confirmation first; the positive button is what starts it.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            var created: io.nekohasekai.sfa.database.Profile? = null
            // Polls for up to 20 seconds because the profile is only created after the config has
            // been fetched from the Panel server.
            waitUntil(20_000) {
                created = runBlocking { ProfileManager.list() }.find { it.name == name }
                created != null
            }
            assertEquals(TypedProfile.Type.Remote, created!!.typed.type)
            // An outbounds key in the saved file shows the fetched config was written to disk, not
            // just the profile row.
            assertTrue(File(created!!.typed.path).readText().contains("\"outbounds\""))
        }
    }

    private var controller: ActivityController<MainActivity>? = null

    @Test
    fun launchAdShowsTheHomeConfigsAdAndItsLinkOpensAndClosesIt() {
        Panel.use()
        // Stored in controller so tearDown closes it; the activity must keep running while the
        // home config arrives asynchronously.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        val adView = activity.binding.launchAdWebView
        // The page gets the home config that names the ad.
        waitUntil(20_000) { shadowOf(adView).lastEvaluatedJavascript?.contains("launch_ad_image") == true }
        assertEquals(View.VISIBLE, activity.binding.launchAdContainer.visibility)
        assertTrue(activity.binding.launchAdSkipText.text.startsWith("Skip"))

        // Called as the ad page would call it: the link must open in another activity and the ad
        // container must hide.
        MainActivity.LaunchAdBridge(activity).openLink("${Panel.url}/page/launch-ad")
        assertEquals("${Panel.url}/page/launch-ad", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(View.GONE, activity.binding.launchAdContainer.visibility)
    }

    private fun launchWithUpdate(download: PanelServer.ApkDownload): MainActivity {
        // Version code 9000 with name 9.0 makes the Panel server report an update; download picks
        // how it answers the APK request.
        Panel.use().setLatestVersion(9000, "9.0", download = download)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        // The launch ad counts down first; the update popup follows it.
        mainLooper.idleFor(Duration.ofSeconds(6))
        waitUntil(20_000) { activity.binding.updatePopupContainer.visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun updateDownloadReportsProgressThenOffersTheInstall() {
        val activity = launchWithUpdate(PanelServer.ApkDownload.OK)
        val bridge = MainActivity.UpdatePopupBridge(activity)
        // The download URL is read from the same JSON the popup page receives, so the test
        // downloads what the page would.
        val url = org.json.JSONObject(bridge.getUpdateInfo()).getString("downloadUrl")
        bridge.download(url)
        // downloadedUpdateApk becomes non-null only once the download has finished.
        waitUntil(20_000) { activity.downloadedUpdateApk != null }
        val state = shadowOf(activity.binding.updatePopupWebView).lastEvaluatedJavascript
        // The last script sent to the popup carries the final state; passing it as the message
        // shows it on failure.
        assertTrue(state, state.contains("\"progress\":100") && state.contains("\"downloaded\":true"))
        assertEquals(PanelServer.APK_SIZE.toLong(), activity.downloadedUpdateApk!!.length())

        // The page's button now installs what was downloaded.
        bridge.download(url)
        mainLooper.idle()
        val install = shadowOf(activity).nextStartedActivity
        // The install intent is recognised by the APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun failedUpdateDownloadReportsTheErrorAndResets() {
        val activity = launchWithUpdate(PanelServer.ApkDownload.SERVER_ERROR)
        val bridge = MainActivity.UpdatePopupBridge(activity)
        bridge.download(org.json.JSONObject(bridge.getUpdateInfo()).getString("downloadUrl"))
        // Waits on the downloading flag, because a failed download never sets the file.
        waitUntil(20_000) { !activity.isDownloadingUpdateApk }
        assertNull(activity.downloadedUpdateApk)
        // -1 is the reset progress, and the message must carry the 500 status the Panel server
        // returned, with a dialog shown as well.
        assertEquals(-1, activity.updateDownloadProgress)
        assertTrue(activity.updateDownloadFailedMessage.contains("500"))
        assertNotNull(ShadowDialog.getLatestDialog())
    }
}
