/*
 * Tests ShortcutActivity in two roles. As the handler of ACTION_CREATE_SHORTCUT it returns the
 * shortcut's label and intent; as the target of that intent it toggles the proxy service. The
 * toggle test selects an empty-config profile, creates the service and connects a Recorder, so
 * every status the service reports can be checked in order.
 */
package io.nekohasekai.sfa.ui

import android.app.Activity
import android.content.Intent
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.ProxyService
import io.nekohasekai.sfa.bg.Recorder
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.bg.createProxyService
import io.nekohasekai.sfa.bg.selectProfile
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.settleMainLooper
import io.nekohasekai.sfa.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION") // the launcher's shortcut extras, as the app sets them
@RunWith(RobolectricTestRunner::class)
class ShortcutActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun settle() = settleMainLooper()

    /** What the launcher gets when it asks the app for its shortcut. */
    private fun createShortcut(): Intent {
        val activity = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get()
        // Only create() is run, so the result must already be set by the end of it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun theCreatedShortcutOpensTheToggleWithItsLabel() {
        val shortcut = createShortcut()
        assertEquals(app.getString(R.string.quick_toggle), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
        // getParcelableExtra with a class argument returns the inner intent already typed.
        val toggle = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java)!!
        assertEquals(ShortcutActivity::class.java.name, toggle.component?.className)
        assertEquals(Intent.ACTION_MAIN, toggle.action)
    }

    @Test
    fun theShortcutStartsAStoppedServiceAndStopsARunningOne() {
        selectProfile("{}")
        val service = createProxyService()
        val toggle = createShortcut().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent::class.java)!!
        val recorder = Recorder()
        ServiceConnection(app, recorder).connect()

        // Cleared so the count below includes only the services the shortcut starts.
        shadowOf(app).clearStartedServices()
        val first = Robolectric.buildActivity(ShortcutActivity::class.java, toggle).create().get()
        waitUntil { first.isFinishing }
        // Robolectric records the shortcut's bind as a started service too; its start is the second.
        assertEquals(2, shadowOf(app).allStartedServices.count { it.component?.className == ProxyService::class.java.name })
        // The controller delivers the start that Robolectric only recorded, which is what brings
        // the service to Started.
        service.startCommand(0, 0)
        waitUntil { recorder.statuses.last() == Status.Started }

        val second = Robolectric.buildActivity(ShortcutActivity::class.java, toggle).create().get()
        // Launching the same toggle while Started must stop the service; Stopping appearing in the
        // record shows it went through the stop sequence.
        waitUntil { second.isFinishing && recorder.statuses.last() == Status.Stopped }
        assertTrue(Status.Stopping in recorder.statuses)
        service.destroy()
    }
}
