/*
 * Tests the settings screen inside the main activity: the dropdowns that write through to
 * Settings, the update check against the panel, clearing the working directory, the buttons that
 * open other screens and the battery-optimization card. Each test gets its screen from
 * openSettings. That helper shows another destination first, so the settings fragment is built
 * anew. tearDown removes any latest version set on the panel before the activity is destroyed.
 */
package io.nekohasekai.sfa.ui.main

import android.app.Activity
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings as SystemSettings
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.getSystemService
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.ui.Screens.launchMain
import io.nekohasekai.sfa.waitUntil
import io.nekohasekai.sfa.ui.dashboard.GroupsFragment
import io.nekohasekai.sfa.ui.debug.DebugActivity
import io.nekohasekai.sfa.ui.debug.VPNScanActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    private val main = launchMain()
    private val activity: MainActivity = main.get()

    @After
    fun tearDown() {
        // Cleared so a version set by the update test is not offered to later tests.
        Panel.server.clearLatestVersion()
        main.pause().stop().destroy()
    }

    /** A new settings screen, after another one. */
    private fun openSettings(): SettingsFragment {
        // Going to another destination first makes settings build a new fragment, which reads its
        // values from Settings again.
        activity.showDestination(R.id.navigation_log)
        activity.showDestination(R.id.navigation_settings)
        return activity.supportFragmentManager.findFragmentById(R.id.container) as SettingsFragment
    }

    private fun SettingsFragment.view(id: Int): View = requireView().findViewById(id)!!

    /**
     * Each dropdown is a TextInputLayout whose edit text is an AutoCompleteTextView; the tests
     * choose an entry by setting its text.
     */
    private fun SettingsFragment.dropdown(id: Int) = (view(id) as TextInputLayout).editText as AutoCompleteTextView

    /**
     * Reads the message of the newest dialog, which must be an AlertDialog or the cast fails.
     */
    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun switchesPersistThroughSettings() {
        // The three values start in a known state, so the dropdowns' first texts are known.
        Settings.checkUpdateEnabled = true
        Settings.disableMemoryLimit = false
        Settings.dynamicNotification = true
        var settings = openSettings()
        // A stored false shows as Enabled: the dropdown shows the memory limit, while the stored
        // flag holds its opposite.
        assertEquals("Enabled", settings.dropdown(R.id.disableMemoryLimit).text.toString())

        // Picking an item of a dropdown sets its text, as the menu does.
        settings.dropdown(R.id.checkUpdateEnabled).setText(activity.getString(R.string.disabled), false)
        settings.dropdown(R.id.disableMemoryLimit).setText(activity.getString(R.string.disabled), false)
        settings.dropdown(R.id.dynamicNotificationEnabled).setText(activity.getString(R.string.disabled), false)
        assertFalse(Settings.checkUpdateEnabled)
        assertTrue("a disabled memory limit is stored as disableMemoryLimit", Settings.disableMemoryLimit)
        assertFalse(Settings.dynamicNotification)

        // A new screen reads them back.
        settings = openSettings()
        for (id in listOf(R.id.checkUpdateEnabled, R.id.disableMemoryLimit, R.id.dynamicNotificationEnabled)) {
            assertEquals("Disabled", settings.dropdown(id).text.toString())
        }
        // Choosing Enabled stores false again, which confirms the inversion works in both
        // directions.
        settings.dropdown(R.id.disableMemoryLimit).setText(activity.getString(R.string.enabled), false)
        assertFalse(Settings.disableMemoryLimit)
    }

    @Test
    fun checkUpdateOffersANewerVersionOrSaysThereIsNone() {
        val settings = openSettings()
        val popup = activity.findViewById<View>(R.id.updatePopupContainer)

        // With no newer version on the panel, the check ends with a toast and the popup stays
        // hidden.
        Panel.server.clearLatestVersion()
        settings.view(R.id.checkUpdateButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.no_updates_available) }
        assertEquals(View.GONE, popup.visibility)

        // The next request to the version path answers 500 with this body, and the error dialog's
        // message must contain it.
        Panel.server.failNext("/api/v1/app/version", 500, "version check down")
        settings.view(R.id.checkUpdateButton).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogMessage().contains("version check down"))
        ShadowDialog.getLatestDialog().dismiss()

        // A version code one higher than the installed one counts as newer and shows the update
        // popup.
        Panel.server.setLatestVersion(activity.versionCode() + 1, "9.9.9")
        settings.view(R.id.checkUpdateButton).performClick()
        waitUntil { popup.visibility == View.VISIBLE }
    }

    @Test
    fun clearEmptiesTheWorkingDirectory() {
        val workingDir = activity.getExternalFilesDir(null)!!
        // A 4096-byte file in a nested folder, which the screen reports as 4.0 KB.
        File(workingDir, "cache/rules.db").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(4096))
        val settings = openSettings()
        val sizeText = settings.view(R.id.dataSizeText) as TextView
        waitUntil { sizeText.text.toString() == activity.getString(R.string.core_data_size, "4.0 KB") }

        settings.view(R.id.clearButton).performClick()
        waitUntil { sizeText.text.toString() == activity.getString(R.string.core_data_size, "0 B") }
        // Clearing removes the cache folder itself, not only the files in it.
        assertFalse(File(workingDir, "cache").exists())
    }

    @Test
    fun buttonsReachTheirScreensAndPages() {
        val settings = openSettings()
        val shadowActivity = shadowOf(activity)

        settings.view(R.id.openDebugButton).performClick()
        // nextStartedActivity takes the intent off the queue, so each click's intent is read right
        // after that click.
        val debugIntent = shadowActivity.nextStartedActivity
        assertEquals(DebugActivity::class.java.name, debugIntent.component!!.className)
        val debug = Robolectric.buildActivity(DebugActivity::class.java, debugIntent).setup().get()
        debug.findViewById<View>(R.id.scanVPNButton).performClick()
        assertEquals(VPNScanActivity::class.java.name, shadowOf(debug).nextStartedActivity.component!!.className)

        settings.view(R.id.openPrivacyPolicyButton).performClick()
        assertTrue(shadowActivity.nextStartedActivity.data.toString().endsWith("/privacy"))
        settings.view(R.id.dontKillMyAppButton).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowActivity.nextStartedActivity.action)

        settings.view(R.id.startSponserButton).performClick()
        assertEquals(activity.getString(R.string.sponsor_message), dialogMessage())

        // The status card switches the main window to the log screen.
        settings.view(R.id.statusCard).performClick()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LogFragment)

        // A new settings screen is opened because the status card has left settings; the groups
        // screen appears only after a wait.
        openSettings().view(R.id.configureOverridesButton).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is GroupsFragment }
    }

    @Test
    fun backgroundPermissionIsAskedAndTheCardLeavesOnceGiven() {
        // The PowerManager shadow decides whether the app counts as ignoring battery
        // optimizations.
        val power = shadowOf(activity.getSystemService<PowerManager>())
        power.setIgnoringBatteryOptimizations(activity.packageName, false)
        val settings = openSettings()
        val card = settings.view(R.id.backgroundPermissionCard)
        assertEquals(View.VISIBLE, card.visibility)

        settings.view(R.id.requestIgnoreBatteryOptimizationsButton).performClick()
        // The request is started for a result, with the app's package URI as its data.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SystemSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        assertEquals("package:${activity.packageName}", request.intent.data.toString())

        power.setIgnoringBatteryOptimizations(activity.packageName, true)
        // The card is checked again when the result arrives, and it now sees the exemption as
        // granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(View.GONE, card.visibility)
    }
}
