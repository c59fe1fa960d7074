/*
 * Tests ProxyService's life cycle as a bound client sees it. start selects a profile, creates the
 * service and registers its binder, binds a Recorder, and calls BoxService.start. That only
 * requests a service start, so startCommand is then delivered by hand. Tests compare the recorded
 * status sequences and alerts. Two tests also attach a CommandClient to the running core to read
 * its log or status figures. @After destroys every created service, so each test begins with
 * nothing running.
 */
package io.nekohasekai.sfa.bg

import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.CommandClient
import io.nekohasekai.sfa.waitUntil
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BoxServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looped tests create several services, and all of them must be destroyed afterwards.
     */
    private val services = mutableListOf<ServiceController<ProxyService>>()

    @After
    fun destroyServices() = services.forEach { it.destroy() }

    /** Binds a client, starts the service with BoxService.start() and runs the start it asked for. */
    private fun start(config: String?): Recorder {
        selectProfile(config)
        val service = createProxyService().also { services += it }
        val recorder = Recorder()
        ServiceConnection(app, recorder).connect()
        // Clearing earlier recorded starts makes nextStartedService the one BoxService.start
        // requested.
        shadowOf(app).clearStartedServices()
        BoxService.start()
        assertEquals(ProxyService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        service.startCommand(0, 0)
        // Stopped alone is the first status a bound client hears, so the failure exit also needs
        // an alert; otherwise the wait would end before the start began.
        waitUntil { recorder.statuses.last() == Status.Started || recorder.alert != null && recorder.statuses.last() == Status.Stopped }
        return recorder
    }

    @Test
    fun aValidProfileStartsTheServiceAndStopEndsIt() {
        val recorder = start("""{"outbounds":[{"type":"direct","tag":"direct"}]}""")
        // The leading Stopped is the state heard on binding, before the start's Starting.
        assertEquals(listOf(Status.Stopped, Status.Starting, Status.Started), recorder.statuses)
        BoxService.stop()
        waitUntil { recorder.statuses.last() == Status.Stopped }
        assertEquals(listOf(Status.Stopped, Status.Starting, Status.Started, Status.Stopping, Status.Stopped), recorder.statuses)
    }

    @Test
    fun aBrokenOrMissingConfigEndsInTheServiceErrorPathNotStarted() {
        // Truncated JSON fails when the service is created; a null config leaves no file, so it
        // reports an empty configuration. Both end Stopped without ever reaching Started.
        for ((config, alert) in listOf("""{"outbounds":[""" to Alert.CreateService, null to Alert.EmptyConfiguration)) {
            val recorder = start(config)
            assertEquals(alert, recorder.alert)
            assertEquals(listOf(Status.Stopped, Status.Starting, Status.Stopped), recorder.statuses)
        }
    }

    @Test
    fun theNotificationFollowsTheTrafficOnlyWithDynamicNotificationAndTheCoreGetsTheMemoryLimit() {
        // The last pass leaves both settings at their defaults.
        for (dynamic in listOf(false, true)) {
            Settings.dynamicNotification = dynamic
            Settings.disableMemoryLimit = !dynamic
            val recorder = start("{}")
            val service = shadowOf(services.last().get())
            val logs = LinkedBlockingQueue<String>()
            // A log client reads the core's own start line, which reports whether the memory limit
            // is on.
            CommandClient(CoroutineScope(Dispatchers.IO), CommandClient.ConnectionType.Log, object : CommandClient.Handler {
                override fun writeLogs(messageList: MutableList<String>?) {
                    logs += messageList.orEmpty()
                }
            }).connect()
            // poll returns null after five silent seconds, which ends the sequence and makes first
            // throw NoSuchElementException.
            val started = generateSequence { logs.poll(5, TimeUnit.SECONDS) }.first { it.startsWith("started with") }
            assertTrue(started, started.endsWith(if (dynamic) "memory limit on" else "memory limit off"))
            if (dynamic) {
                waitUntil { shadowOf(service.lastForegroundNotification).contentText.startsWith("↑ 0 B/s ↓ 0 B/s") }
            } else {
                // Without dynamic notification the text must still read "Started" after 1.5 s,
                // enough time for a traffic update to have shown.
                Thread.sleep(1500)
                assertEquals("Started", shadowOf(service.lastForegroundNotification).contentText)
            }
            // Stopping each pass lets the next pass start from Stopped.
            BoxService.stop()
            waitUntil { recorder.statuses.last() == Status.Stopped }
        }
    }

    @Test
    fun statusFiguresReachACommandClientWhileTheServiceRuns() {
        start("{}")
        val figures = LinkedBlockingQueue<StatusMessage>()
        val client = CommandClient(CoroutineScope(Dispatchers.IO), CommandClient.ConnectionType.Status, object : CommandClient.Handler {
            override fun updateStatus(status: StatusMessage) {
                figures += status
            }
        })
        client.connect()
        // !! fails the test when no status figure arrives within five seconds.
        val status = figures.poll(5, TimeUnit.SECONDS)!!
        client.disconnect()
        assertTrue(status.memory > 0 && status.goroutines > 0 && status.trafficAvailable)
    }
}
