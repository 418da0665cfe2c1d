/*
 * Tests Loader. start hands a LoadJob to the executor, and the job's result is delivered to
 * completeListener on the main looper. Kind 2 DispatchRunnables carry a finished job's result back
 * to the loader. A result from the current job is delivered, and the later job wins when several
 * report. A cancelled job's result is dropped and the next job is started instead, and an
 * abandoned loader delivers nothing. Every job ends with status 3 in these cases.
 */
package loader

import android.os.Looper
import app.runner.DispatchRunnable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import loaderdata.LoaderEntry
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoaderTest {
    private val seen = ArrayList<Any?>()
    private val started = ArrayList<Runnable>()
    /**
     * This shared fixture's executor only records the jobs it is given instead of running them,
     * and its listener collects delivered results in seen.
     */
    private val loader = Loader({ started.add(it) }) { "x" }.apply {
        completeListener = LoaderEntry { seen.add(it) }
    }

    @Test
    fun startLoadsInBackgroundAndDeliversOnMain() {
        val executor = Executors.newSingleThreadExecutor()
        val loader = Loader(executor) { "loaded" }
        loader.completeListener = LoaderEntry { seen.add(it) }
        loader.start()
        val job = loader.currentTask!!
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded"), seen)
        // currentTask is cleared once its result has been delivered.
        assertNull(loader.currentTask)
        assertEquals(3, job.status)
    }

    @Test
    fun backgroundResultsPostOnceAndLatestWins() {
        val jobs = listOf(LoadJob(loader), LoadJob(loader))
        thread {
            loader.currentTask = jobs[0]
            // Both results are reported from a background thread, so delivery has to pass through
            // the main looper before seen changes.
            DispatchRunnable(2, jobs[0], "a").run()
            loader.currentTask = jobs[1]
            DispatchRunnable(2, jobs[1], "b").run()
        }.join()
        assertTrue(seen.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // Only b arrives, even though jobs[0] was current when it reported: by the time the main
        // looper runs, jobs[1] has replaced it.
        assertEquals(listOf("b"), seen)
        assertEquals(listOf(3, 3), jobs.map { it.status })
    }

    @Test
    fun cancelledOrAbandonedDeliversNothing() {
        val cancelled = LoadJob(loader).apply { cancelled.set(true) }
        val pending = LoadJob(loader)
        loader.cancellingTask = cancelled
        loader.currentTask = pending
        // A result from the cancelling job clears cancellingTask and hands the pending currentTask
        // to the executor instead of delivering anything.
        DispatchRunnable(2, cancelled, "a").run()
        assertNull(loader.cancellingTask)
        assertEquals(listOf(pending), started)
        loader.abandoned = true
        // With abandoned set, even the current job's result is kept from the listener, and
        // currentTask is not cleared.
        DispatchRunnable(2, pending, "b").run()
        assertTrue(seen.isEmpty())
        assertSame(pending, loader.currentTask)
        assertEquals(3, cancelled.status)
        assertEquals(3, pending.status)
    }
}
