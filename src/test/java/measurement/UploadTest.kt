/*
 * Tests UploadController start-up, its worker task queue, event storage and the upload job, under
 * Robolectric. start gets the controller for a measurement app through getInstance and drains its
 * worker. events reads the queued_events table directly, so assertions see exactly what was saved
 * and whether it was sent. Calls made through UploadBridge take effect only after the worker is
 * idled.
 */
package measurement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private fun idle(c: UploadController) = shadowOf(c.worker().looper).idle()

    private fun start(app: AppMeasurementImpl = AppMeasurementImpl(RuntimeEnvironment.getApplication(), null)) =
        UploadController.getInstance(app).also { idle(it) }

    private fun logged(text: String) = ShadowLog.getLogsForTag("FA").any { it.msg.contains(text) }

    /**
     * Reads every row of queued_events as four strings: app id, name, payload and the sent flag.
     */
    private fun events(c: UploadController) = c.database.writableDatabase()
        .rawQuery("SELECT app_id, name, payload, sent FROM queued_events", null)
        .use { List(it.count) { _ -> it.moveToNext(); (0..3).map(it::getString) } }

    @Test
    fun startSetsUpControllerAndPrunesStaleTriggerUris() {
        val first = start()
        assertTrue(first.ready.get())
        assertTrue(logged("UploadController is now fully initialized"))
        assertFalse(logged("Not all upload components initialized"))
        assertTrue(first.lifecycle.firstRunTime.read() > 0)
        first.lifecycle.firstRunTime.write(1)
        val now = System.currentTimeMillis()
        // The rows are 120 s old, current and 120 s ahead; with the maximum age set to 60 s, only
        // the current one survives the next start.
        for ((uri, time) in listOf("old" to now - 120_000, "kept" to now, "future" to now + 120_000)) {
            first.database.writableDatabase()
                .execSQL("INSERT INTO trigger_uris VALUES ('a', ?, 's', ?)", arrayOf(uri, time))
        }
        MeasurementFlags.TRIGGER_URI_MAX_AGE.set(60_000L)
        try {
            val second = start()
            assertEquals(listOf(TriggerUri("kept", "s", now)), UploadBridge(second).triggerUris("a"))
            // The second start keeps the first-run time written before it instead of resetting it.
            assertEquals(1L, second.lifecycle.firstRunTime.read())
        } finally {
            MeasurementFlags.TRIGGER_URI_MAX_AGE.set(null)
        }
    }

    @Test
    fun taskRunsInThePassThatAddsIt() {
        val c = start()
        var runs = 0
        // The task is added and run in the same worker pass, which leaves pendingTasks empty.
        c.runOnWorker { runs++ }
        idle(c)
        assertEquals(1, runs)
        assertTrue(c.pendingTasks.isEmpty())
    }

    @Test
    fun eventIsSavedOrRemovedOnlyForAppWithMetadata() {
        val c = start()
        val bridge = UploadBridge(c)
        // Events are saved only for app ids whose metadata was sent, so the event for other is
        // ignored.
        bridge.sendMetadata(1, AppMetadata("app", "gmp", null, null))
        bridge.sendEvent(QueuedEvent("app", "e", Payload("p")))
        bridge.sendEvent(QueuedEvent("other", "e", Payload("p")))
        idle(c)
        assertEquals(listOf(listOf("app", "e", "p", "0")), events(c))
        // A null payload removes an app's queued events; for an app without metadata it changes
        // nothing.
        bridge.sendEvent(QueuedEvent("other", "e", Payload(null)))
        idle(c)
        assertEquals(1, events(c).size)
        bridge.sendEvent(QueuedEvent("app", "e", Payload(null)))
        idle(c)
        assertEquals(emptyList<Any>(), events(c))
    }

    @Test
    fun jobUploadsQueuedEventsAndFinishes() {
        // getInstance is used so that the job service and the test work on the same measurement
        // app and see the same queued event.
        val c = start(AppMeasurementImpl.getInstance(RuntimeEnvironment.getApplication(), null))
        val bridge = UploadBridge(c)
        bridge.sendMetadata(1, AppMetadata("job", null, null, null))
        bridge.sendEvent(QueuedEvent("job", "e", Payload("p")))
        val service = Robolectric.buildService(UploadJobService::class.java).create().get()
        // onStartJob returns true, so the job continues asynchronously and counts as finished once
        // the worker has uploaded the queued events.
        assertTrue(service.onStartJob(null))
        idle(c)
        assertTrue(logged("Uploading queued event. App ID, name, payload, job, e, p"))
        assertTrue(logged("[sgtm] AppMeasurementJobService processed last Scion upload request."))
        assertTrue(shadowOf(service).getIsJobFinished())
        // After the job, every queued event is marked as sent.
        assertTrue(events(c).all { it[3] == "1" })
    }
}
