/*
 * Tests creating, editing, selecting, deleting, sharing and importing profiles through the app's
 * screens, then checks ProfileManager and the profile files directly. Remote profiles are fetched
 * from the panel server, whose setProfile and failNext decide what a profile URL returns. Each
 * test starts with no profiles and no selection. It ends by deleting the profiles again and
 * reconfiguring the update work, so no scheduled update outlives it. The main activity is built
 * only by showProfiles and closed in closeMain; the helpers poll with a 20-second bound because
 * saves and fetches finish asynchronously.
 */
package io.nekohasekai.sfa.ui.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.Panel
import io.nekohasekai.sfa.settleMainLooper
import io.nekohasekai.sfa.waitUntil
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.UpdateProfileWork
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.ui.main.ConfigurationFragment
import io.nekohasekai.sfa.ui.main.ProfileMenuItemListener
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Null until showProfiles builds the activity; closeMain closes it only in that case.
     */
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun clearProfiles() {
        Panel.use()
        // Settles the main looper before the selection and the profiles are reset.
        settleMainLooper()
        Settings.selectedProfile = -1L
        deleteProfiles()
    }

    /** No profile, and so no update work, is left to the next tests. */
    @After
    fun closeMain() {
        main?.close()
        deleteProfiles()
    }

    private fun deleteProfiles() = runBlocking {
        ProfileManager.list().forEach { ProfileManager.delete(it) }
        // Reconfigured after the deletes, so the updater sees that no profiles are left.
        UpdateProfileWork.reconfigureUpdater()
    }

    @Test
    fun localProfileIsCreatedListedAndSelectable() {
        // addProfileOption returns the intent the add sheet's option started; NewProfileActivity
        // is then built from that intent.
        val intent = addProfileOption(showProfiles(), R.id.create_manually)
        val activity = Robolectric.buildActivity(NewProfileActivity::class.java, intent).setup().get()
        activity.binding.name.editText!!.setText("Local")
        activity.binding.createProfile.performClick()
        // The activity finishes once the profile is stored.
        waitFor { activity.isFinishing }
        val profile = profiles().single()
        assertEquals(TypedProfile.Type.Local, profile.typed.type)
        // A local profile starts with an empty JSON object as its file.
        assertEquals("{}", File(profile.typed.path).readText())

        // -2 matches no profile, so the new one starts unselected; pausing and resuming makes the
        // list read the selection again.
        Settings.selectedProfile = -2L
        main!!.pause().resume()
        val holder = holderOf(profilesScreen(), "Local")
        assertFalse(holder.binding.profileSelected.isChecked)
        // Clicking the row selects the profile, and the redrawn row shows its check.
        holder.binding.root.performClick()
        idle()
        assertEquals(profile.id, Settings.selectedProfile)
        assertTrue(holderOf(profilesScreen(), "Local").binding.profileSelected.isChecked)
    }

    @Test
    fun remoteProfileIsFetchedFromItsUrlAndScheduledForUpdate() {
        val server = Panel.use()
        server.setProfile("remote-new", CONFIG)
        val activity = Robolectric.buildActivity(NewProfileActivity::class.java).setup().get()
        // Index 1 of profile_type is the remote type, as the visible remote fields confirm.
        chooseType(activity, 1)
        assertEquals(View.VISIBLE, activity.binding.remoteFields.visibility)
        assertEquals(View.GONE, activity.binding.localFields.visibility)
        activity.binding.name.editText!!.setText("Remote")
        activity.binding.remoteURL.editText!!.setText("${Panel.url}/profiles/remote-new.json")
        // The interval is in minutes: 30 is checked below as 30 × 60,000 ms = 1,800,000 ms.
        activity.binding.autoUpdateInterval.editText!!.setText("30")
        activity.binding.createProfile.performClick()
        waitFor { activity.isFinishing }

        val profile = profiles().single()
        assertEquals(CONFIG, File(profile.typed.path).readText())
        assertEquals(TypedProfile.Type.Remote, profile.typed.type)
        assertTrue(profile.typed.autoUpdate)
        assertEquals(30, profile.typed.autoUpdateInterval)
        // The first profile becomes the selected one.
        assertEquals(profile.id, Settings.selectedProfile)
        // The update work is scheduled at the profile's interval.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateProfile").get()
        // The UpdateProfile periodic work must be pending with that interval; on failure, the
        // message lists every work info.
        assertTrue(work.toString(), work.any { !it.state.isFinished && it.periodicityInfo?.repeatIntervalMillis == 30 * 60_000L })
    }

    @Test
    fun newProfileRefusesMissingFieldsShortIntervalsAndBadConfigs() {
        val server = Panel.use()
        server.setProfile("broken", "not a config")
        val activity = Robolectric.buildActivity(NewProfileActivity::class.java).setup().get()
        // Clicking with every field empty flags the name and creates nothing.
        activity.binding.createProfile.performClick()
        assertNotNull(activity.binding.name.error)

        chooseType(activity, 1)
        activity.binding.name.editText!!.setText("Broken")
        activity.binding.remoteURL.editText!!.setText("${Panel.url}/profiles/broken.json")
        // 10 is refused and 15 is accepted next, so the smallest allowed interval lies between the
        // two.
        activity.binding.autoUpdateInterval.editText!!.setText("10")
        activity.binding.createProfile.performClick()
        assertNull(activity.binding.name.error)
        assertNotNull(activity.binding.autoUpdateInterval.error)

        activity.binding.autoUpdateInterval.editText!!.setText("15")
        activity.binding.createProfile.performClick()
        // The fetched text is not a config, so an error dialog appears, the button is enabled
        // again and nothing is stored.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(activity.binding.createProfile.isEnabled)
        assertFalse(activity.isFinishing)
        assertTrue(profiles().isEmpty())

        // A URL that answers an HTTP error, even with a JSON body, makes no profile.
        ShadowDialog.getLatestDialog().dismiss()
        // Only the next request to this path answers 404, with a body.
        server.failNext("/profiles/gone.json", 404, "not found")
        activity.binding.remoteURL.editText!!.setText("${Panel.url}/profiles/gone.json")
        activity.binding.createProfile.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(activity.isFinishing)
        assertTrue(profiles().isEmpty())
    }

    @Test
    fun editSavesNameAndUpdateSettingsAndUpdatesFromTheUrl() {
        val server = Panel.use()
        server.setProfile("edited", CONFIG)
        // Created directly in ProfileManager as a remote profile with auto-update on.
        val profile = createProfile("Before", remoteURL = "${Panel.url}/profiles/edited.json")
        val activity = Robolectric.buildActivity(
            EditProfileActivity::class.java,
            Intent(app, EditProfileActivity::class.java).putExtra(EditProfileActivity.EXTRA_PROFILE_ID, profile.id),
        ).setup().get()
        // The screen loads the profile asynchronously, so fields are edited only after the name
        // appears.
        waitFor { activity.binding.name.editText!!.text.toString() == "Before" }

        activity.binding.name.editText!!.setText("After")
        // Edits are saved as they are typed, with no save button.
        waitFor { stored(profile).name == "After" }
        // 5 minutes is refused with an error, as 10 was on the new-profile screen.
        activity.binding.autoUpdateInterval.editText!!.setText("5")
        assertNotNull(activity.binding.autoUpdateInterval.error)
        activity.binding.autoUpdateInterval.editText!!.setText("20")
        activity.binding.autoUpdate.isChecked = false
        waitFor { stored(profile).typed.autoUpdateInterval == 20 && !stored(profile).typed.autoUpdate }
        // With no profile left to update, the update work is cancelled.
        waitFor {
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("UpdateProfile").get()
            work.isNotEmpty() && work.all { it.state == WorkInfo.State.CANCELLED }
        }

        // The update button fetches the URL into the profile's file and stamps lastUpdated.
        activity.binding.updateButton.performClick()
        waitFor { File(profile.typed.path).readText() == CONFIG }
        waitFor { stored(profile).typed.lastUpdated.time > 0 }
    }

    @Test
    fun contentEditorSavesTheConfigAndClosesOnAMissingProfile() {
        val profile = createProfile("Content")
        val activity = Robolectric.buildActivity(
            EditProfileContentActivity::class.java,
            Intent(app, EditProfileContentActivity::class.java).putExtra(EditProfileActivity.EXTRA_PROFILE_ID, profile.id),
        ).setup().get()
        // The editor shows the file's "{}" once loaded, and setting its text saves it to the file.
        waitFor { activity.binding.editor.text.toString() == "{}" }
        activity.binding.editor.setText(CONFIG)
        waitFor { File(profile.typed.path).readText() == CONFIG }

        // -5 matches no profile, so the screen shows a dialog and finishes once that dialog is
        // confirmed.
        val missing = Robolectric.buildActivity(
            EditProfileContentActivity::class.java,
            Intent(app, EditProfileContentActivity::class.java).putExtra(EditProfileActivity.EXTRA_PROFILE_ID, -5L),
        ).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(missing.isFinishing)
    }

    @Test
    fun deletingTheSelectedProfileSelectsAnother() {
        val first = createProfile("First")
        val second = createProfile("Second")
        Settings.selectedProfile = second.id
        val fragment = showProfiles()
        val holder = holderOf(fragment, "Second")
        // Calling the listener directly with a RoboMenuItem of the delete id runs the same handler
        // that picking the item from the row's menu does.
        ProfileMenuItemListener(second, holder, holder.binding.profileArrow).onMenuItemClick(RoboMenuItem(R.id.action_delete))
        waitFor { fragment.adapter.profiles.map { it.name } == listOf("First") }
        assertEquals(listOf(first.id), profiles().map { it.id })
        // The profile's file is deleted too.
        assertFalse(File(second.typed.path).exists())
        // Deleting the selected profile moves the selection to the one that is left.
        assertEquals(first.id, Settings.selectedProfile)
    }

    @Test
    fun shareOffersTheImportLinkAndAQrCodeOfIt() {
        val profile = createProfile("Shared", remoteURL = "http://example.invalid/shared.json")
        val fragment = showProfiles()
        val holder = holderOf(fragment, "Shared")
        // The arrow opens the row's menu; its items are then picked through the listener.
        holder.binding.profileArrow.performClick()
        fun choose(id: Int) = ProfileMenuItemListener(profile, holder, holder.binding.profileArrow).onMenuItemClick(RoboMenuItem(id))
        val activity = shadowOf(fragment.requireActivity())

        choose(R.id.action_share_url)
        // Sharing starts a chooser whose wrapped intent carries the link as EXTRA_TEXT.
        val link = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Libbox parses the link back into the name and URL it was built from.
        val parsed = Libbox.parseRemoteProfileImportLink(link)
        assertEquals("Shared", parsed.name)
        assertEquals("http://example.invalid/shared.json", parsed.url)

        choose(R.id.qr_code)
        idle()
        val dialog = fragment.childFragmentManager.findFragmentByTag("qr_code") as QRCodeDialog
        val bitmap = (dialog.requireView().findViewById<ImageView>(R.id.qr_code).drawable as BitmapDrawable).bitmap
        // Copies the bitmap's ARGB pixels row by row for zxing to read as luminance; decoding them
        // must give back the exact link.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun scannedImportLinkCreatesTheProfile() {
        // Granted so that the scan activity can open its camera path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val link = Libbox.generateRemoteProfileImportLink("Scanned", "${Panel.url}/profiles/scanned.json")
        val scan = addProfileOption(showProfiles(), R.id.scan_qr_code)
        val activity = Robolectric.buildActivity(QRScanActivity::class.java, scan).setup().get()
        // The frame is handed to the analyzer directly, so the test needs no camera frames.
        val picture = QRPicture(link)
        activity.analyzer.analyze(picture)
        // The analyzer must close the frame it was given.
        assertTrue(picture.closed)
        idle()
        // A recognised link ends the scan and starts MainActivity with it.
        assertTrue(activity.isFinishing)

        confirmInMainActivity(shadowOf(activity).nextStartedActivity)
        waitFor { profilesScreen().adapter.profiles.map { it.name } == listOf("Scanned") }
        val profile = profiles().single()
        assertEquals(TypedProfile.Type.Remote, profile.typed.type)
        assertEquals("${Panel.url}/profiles/scanned.json", profile.typed.remoteURL)
        // The file was fetched from the panel's scanned.json and holds an outbounds list.
        assertTrue(File(profile.typed.path).readText().contains("\"outbounds\""))
    }

    @Test
    fun fileSharedFromAProfileImportsAsANewOne() {
        val shared = createProfile("Exported", remoteURL = "http://example.invalid/exported.json")
        // The exported file carries this config.
        File(shared.typed.path).writeText(CONFIG)
        val holder = holderOf(showProfiles(), "Exported")
        ProfileMenuItemListener(shared, holder, holder.binding.profileArrow).onMenuItemClick(RoboMenuItem(R.id.action_share))
        var chooser: Intent? = null
        // Sharing finishes asynchronously, so the wait polls for the chooser and keeps it once it
        // appears.
        waitFor { shadowOf(main!!.get()).nextStartedActivity?.also { chooser = it } != null }
        // The stream URI of the exported profile; it is kept and used for the import after the
        // profile itself is deleted.
        val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Deleting leaves the list empty, so the import below must create the profile anew.
        ProfileMenuItemListener(shared, holder, holder.binding.profileArrow).onMenuItemClick(RoboMenuItem(R.id.action_delete))
        val fragment = profilesScreen()
        waitFor { fragment.adapter.profiles.isEmpty() }

        fragment.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        val sheet = fragment.childFragmentManager.fragments.single() as ConfigurationFragment.AddProfileDialog
        sheet.requireView().findViewById<View>(R.id.import_from_file).performClick()
        idle()
        val activity = shadowOf(main!!.get())
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picked file comes back as the result's data URI, the way a file picker returns it.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()

        // The import asks for confirmation in MainActivity, as the scan does.
        confirmInMainActivity(activity.nextStartedActivity)
        waitFor { fragment.adapter.profiles.map { it.name } == listOf("Exported") }
        val profile = profiles().single()
        assertEquals(CONFIG, File(profile.typed.path).readText())
        // The remote URL survives the export and the import.
        assertEquals("http://example.invalid/exported.json", profile.typed.remoteURL)
    }

    @Test
    fun scannedTextThatIsNoImportLinkEndsTheScanWithAnError() {
        // Without the camera permission no camera starts, whose absence here would be a dialog too.
        val activity = Robolectric.buildActivity(QRScanActivity::class.java).setup().get()
        activity.analyzer.analyze(QRPicture("hello"))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog's message quotes the scanned text.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("hello"))
        // Drains every started intent, and none may target MainActivity, so no import is
        // attempted.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    /** A camera frame holding a QR code of the text, as a luminance plane. */
    private class QRPicture(text: String) : ImageProxy {
        /**
         * Side of the square frame in pixels, so the QR code is encoded at 300 × 300.
         */
        private val size = 300
        /**
         * One byte per pixel: dark modules become 0 and light ones -1, which is 255 unsigned.
         * Index it maps to column it % size and row it / size, e.g. 301 is x 1, y 1.
         */
        private val luminance = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size).let { matrix ->
            ByteArray(size * size) { if (matrix[it % size, it / size]) 0 else -1 }
        }
        /**
         * Set by close, so a test can check that the analyzer closed the frame.
         */
        var closed = false

        override fun close() { closed = true }
        override fun getCropRect() = Rect(0, 0, size, size)
        override fun setCropRect(rect: Rect?) {}
        /**
         * YUV_420_888 frames carry luminance in their first plane, and this frame supplies only
         * that plane.
         */
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = size
        override fun getWidth() = size
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            // A row stride equal to the width and a pixel stride of 1 mean the bytes are a packed
            // 300-wide grid.
            override fun getRowStride() = size
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        })
        override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
        override fun getImage() = null
    }

    private fun chooseType(activity: NewProfileActivity, index: Int) {
        val menu = activity.binding.type.editText as MaterialAutoCompleteTextView
        // Chooses a type by setting the dropdown's text to that entry of profile_type, without
        // filtering.
        menu.setText(activity.resources.getStringArray(R.array.profile_type)[index], false)
    }

    private fun createProfile(name: String, remoteURL: String? = null): Profile = runBlocking {
        // Each file is named after ProfileManager's next file id and starts as "{}".
        val file = File(app.filesDir, "test-${ProfileManager.nextFileID()}.json").apply { writeText("{}") }
        // order comes from nextOrder, so each new profile follows the existing ones.
        ProfileManager.create(Profile(name = name, order = ProfileManager.nextOrder(), typed = TypedProfile().apply {
            path = file.path
            // Only with a URL does the profile become remote with auto-update on; otherwise the
            // TypedProfile defaults stay.
            if (remoteURL != null) {
                type = TypedProfile.Type.Remote
                this.remoteURL = remoteURL
                autoUpdate = true
            }
        }))
    }

    private fun profiles() = runBlocking { ProfileManager.list() }

    /**
     * Reads the stored profile again by id, and fails if it has been deleted.
     */
    private fun stored(profile: Profile) = runBlocking { ProfileManager.get(profile.id)!! }

    /** Starts the app and opens the profiles screen from the bottom navigation. */
    private fun showProfiles(): ConfigurationFragment {
        // Each call builds a new MainActivity and stores it in main, which closeMain later closes.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main!!.get().binding.navView.selectedItemId = R.id.navigation_configuration
        return profilesScreen()
    }

    /**
     * Casts whatever fragment is in the container to ConfigurationFragment.
     */
    private fun profilesScreen() = main!!.get().supportFragmentManager.findFragmentById(R.id.container) as ConfigurationFragment

    /** Hands an intent to the running MainActivity, as Android does, and confirms its import dialog. */
    private fun confirmInMainActivity(intent: Intent) {
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // newIntent delivers the VIEW intent to the running activity.
        main!!.newIntent(intent)
        var dialog: AlertDialog? = null
        // Waits for a shown AlertDialog with a visible positive button, and takes the newest such
        // dialog.
        waitFor {
            dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .lastOrNull { it.isShowing && it.getButton(AlertDialog.BUTTON_POSITIVE)?.isShown == true }
            dialog != null
        }
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Opens the add sheet with the button and picks an option; returns the activity it starts. */
    private fun addProfileOption(fragment: ConfigurationFragment, option: Int): Intent {
        fragment.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        // The add sheet is the only child fragment at this point.
        val sheet = fragment.childFragmentManager.fragments.single() as ConfigurationFragment.AddProfileDialog
        sheet.requireView().findViewById<View>(option).performClick()
        idle()
        return shadowOf(fragment.requireActivity()).nextStartedActivity
    }

    private fun holderOf(fragment: ConfigurationFragment, name: String): ConfigurationFragment.Holder {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.profileList)
        var found: ConfigurationFragment.Holder? = null
        // Polled, because the list fills asynchronously.
        waitFor {
            // Searches only the rows that are laid out, so the profile's row must be on screen.
            found = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as ConfigurationFragment.Holder }
                .firstOrNull { it.binding.profileName.text == name }
            found != null
        }
        return found!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every wait in this class is bounded at 20 seconds.
     */
    private fun waitFor(check: () -> Boolean) = waitUntil(20_000, check)

    companion object {
        // A small config with one direct outbound, written with two-space indents; tests compare
        // the files against this exact text.
        val CONFIG: String = JSONObject()
            .put("outbounds", JSONArray().put(JSONObject().put("type", "direct").put("tag", "direct")))
            .toString(2)
    }
}
