/*
 * Tests how the consent manager queues and registers trigger URIs on the worker. Kind 18 filters a
 * list of URIs against the per-source timestamps stored in prefs and starts processing. Kind 29
 * handles the outcome future of registering one URI while another waits in pendingTriggers. run29
 * seeds that state and returns the queue, the registering flag and retryDelay after handling.
 * retryIn reports how far ahead the retry task is scheduled on the worker.
 */
package measurement

import android.os.SystemClock
import app.runner.DispatchRunnable
import futures.InterceptorCallback
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TriggerUriTest {
    private val a = TriggerUri("a", "s", 5)
    private val b = TriggerUri("b", "s", 6)
    private val app by lazy { AppMeasurementImpl(RuntimeEnvironment.getApplication(), null).also { shadowOf(it.worker.looper).idle() } }
    private val m by lazy { app.consentManager }

    @Suppress("UNCHECKED_CAST")
    private fun <T> onWorker(block: () -> T): T {
        var r: Any? = null
        app.worker.post { r = block() }
        shadowOf(app.worker.looper).idle()
        return r as T
    }

    private fun logged(t: String) = ShadowLog.getLogsForTag("FA").any { it.msg.contains(t) }

    /**
     * This is null when there is no retry task or it is no longer queued on the worker handler;
     * otherwise it gives the milliseconds until the next scheduled worker task.
     */
    private fun retryIn() = m.retryTask?.takeIf { app.worker.handler.hasCallbacks(it) }
        ?.let { shadowOf(app.worker.looper).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() }

    // Kind 29 for a, b queued next: pending, registering, retryDelay
    private fun run29(e: Throwable?, delay: Int) = onWorker {
        m.pendingTriggers().apply { clear(); add(b) }
        m.registering = true
        m.retryDelay = delay
        // The future is completed before dispatch, so kind 29 sees the outcome at once.
        val f = CompletableFuture<Any>().apply { if (e == null) complete(1) else completeExceptionally(e) }
        DispatchRunnable(29, InterceptorCallback(m, a), f).run()
        listOf(m.pendingTriggers().toList(), m.registering, m.retryDelay)
    }

    @Test
    fun kind18QueuesUrisNewerThanTheirSourceAndStartsProcessing() {
        app.prefs.recordTrigger("s", 5)
        val c = TriggerUri("c", "t", 1)
        // With source s recorded at 5, only c from the unrecorded source t is queued, and
        // registering becomes true.
        assertEquals(listOf(c) to true, onWorker {
            DispatchRunnable(18, listOf(a, b, c), m).run()
            m.pendingTriggers().toList() to m.registering
        })
    }

    @Test
    fun kind29SuccessRecordsTriggerAndProcessesNext() {
        // On success b is taken from the queue for processing, registering stays true and
        // retryDelay goes from 4 back to 1, while source s is recorded at timestamp 5.
        assertEquals(listOf(listOf<TriggerUri>(), true, 1), run29(null, 4))
        assertEquals(mapOf("s" to 5L), app.prefs.triggerTimestamps())
        assertTrue(logged("Successfully registered trigger URI"))
    }

    @Test
    fun kind29FailureRetriesBacksOffOrDrops() {
        val requeued = listOf(listOf(b, a), false)
        // A Background IllegalStateException puts a back after b, stops registering, resets the
        // delay to 1 and sets backgroundBlocked.
        assertEquals(requeued + 1, run29(IllegalStateException("Background"), 4))
        assertTrue(m.backgroundBlocked)
        // With delay 65, a generic error requeues and resets the delay to 1 without scheduling a
        // retry.
        assertEquals(requeued + 1, run29(RuntimeException("x"), 65))
        assertNull(retryIn())
        // With delay 2, the delay doubles to 4 and a retry is scheduled 2000 ms ahead.
        assertEquals(requeued + 4, run29(RuntimeException("x"), 2))
        assertEquals(2000L, retryIn())
        // A SecurityException drops a and moves on to b, just as success does.
        assertEquals(listOf(listOf<TriggerUri>(), true, 1), run29(SecurityException("no"), 4))
        assertTrue(logged("Dropping URI"))
    }

    @Test
    fun kind29WithoutErrorTypesFlagAlwaysBacksOff() {
        // Without the error-types flag, every failure backs off: delay 2 becomes 4 with a 2000 ms
        // retry, and backgroundBlocked stays false.
        MeasurementFlags.TRIGGER_ERROR_TYPES.set(false)
        try {
            for (e in listOf(IllegalStateException("Background"), SecurityException("no"))) {
                assertEquals(listOf(listOf(b, a), false, 4), run29(e, 2))
                assertEquals(2000L, retryIn())
            }
            assertFalse(m.backgroundBlocked)
        } finally {
            // The flag is global, so it is reset even when an assertion fails.
            MeasurementFlags.TRIGGER_ERROR_TYPES.set(null)
        }
    }
}
