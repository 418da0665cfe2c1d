/*
 * Tests how app.screens links to the upload side and handles losing it. link starts the connection
 * on the worker and drains it, after which screens.service is an UploadBridge whose currentScreen
 * shows the last screen sent. Failed links go through ServiceConnectionHolder, which either
 * reports the service lost at once or, with the delayed-reconnect flag set, checks again after
 * RECONNECT_DELAY on reconnectExecutor. The flags are global, so reset clears both after each
 * test.
 */
package measurement

import app.runner.DispatchRunnable
import connection.ConfigHolder
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ServiceLinkTest {
    private val app = AppMeasurementImpl(RuntimeEnvironment.getApplication(), null).also { shadowOf(it.worker.looper).idle() }
    private val s = app.screens
    private val pkg = app.context.packageName
    private fun idle() = shadowOf(app.worker.looper).idle()
    private fun onWorker(b: () -> Unit) { app.worker.post(b); idle() }
    private fun link() { onWorker { s.startConnection() }; idle() }
    private fun lost() = ShadowLog.getLogsForTag("FA").count { it.msg == "Measurement service lost" }
    /**
     * Sends a screen, drains the worker and reads back what the bridge received; this throws if
     * service is not an UploadBridge.
     */
    private fun screen(e: ScreenEvent?) = s.sendCurrentScreen(e).also { idle() }.let { (s.service as UploadBridge).currentScreen }

    @After fun reset() = listOf(MeasurementFlags.DELAYED_RECONNECT, MeasurementFlags.RECONNECT_DELAY).forEach { it.set(null) }

    @Test fun screenReachesUploadSideAndMarksClientActive() {
        link()
        // It is zeroed so the check below proves that sending a screen updated the activity time.
        s.lastActive = 0
        assertEquals(UploadBridge.Screen(5, "C", "N", pkg), screen(ScreenEvent(5, "C", "N")))
        assertTrue(s.lastActive > 0)
    }

    @Test fun screenWithoutEventOrService() {
        s.sendCurrentScreen(null)
        idle()
        assertTrue(ShadowLog.getLogsForTag("FA").any { it.msg == "Failed to send current screen to service" })
        link()
        // A null event still sends a screen with id 0, no names and this package.
        assertEquals(UploadBridge.Screen(0, null, null, pkg), screen(null))
    }

    @Test fun shutdownClearsServiceLink() {
        link()
        assertNotNull(s.service)
        // Shutting down the controller drops both the service bridge and the connection.
        UploadController.getInstance(app).shutdown()
        idle()
        assertNull(s.service)
        assertNull(s.connection)
    }

    @Test fun failedLinkChecksServiceOnceAfterDelay() {
        MeasurementFlags.DELAYED_RECONNECT.set(true)
        MeasurementFlags.RECONNECT_DELAY.set(10L)
        val c = UploadController.getInstance(app)
        idle()
        // With the controller marked not ready, each ServiceConnectionHolder.link attempt fails.
        c.ready.set(false)
        // Each attempt links on the worker and then posts after. The real 200 ms sleep outlasts
        // the 10 ms reconnect delay, so the delayed check has run before the worker is drained.
        val fail = { after: () -> Unit -> onWorker { ServiceConnectionHolder(s).link(c); app.worker.post(after) }; Thread.sleep(200); idle() }
        fail {}
        val e = s.reconnectExecutor
        assertEquals(1, lost())
        // On the second failure a service is set before the delayed check, so no second loss is
        // logged and the same executor is reused.
        fail { s.service = UploadBridge(c) }
        assertSame(e, s.reconnectExecutor)
        assertEquals(1, lost())
    }

    @Test fun otherwiseServiceIsLostAtOnce() {
        // Code 7777 with delayed reconnect off and code 1 with it on both report the loss
        // immediately and create no reconnect executor.
        for ((on, code) in listOf(false to 7777, true to 1)) {
            MeasurementFlags.DELAYED_RECONNECT.set(on)
            onWorker { DispatchRunnable(25, ServiceConnectionHolder(s), ConfigHolder(code)).run() }
        }
        assertEquals(2, lost())
        assertNull(s.reconnectExecutor)
    }
}
