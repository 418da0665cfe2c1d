/*
 * Tests BillingManager.runWithTimeout, whose timeout check is driven by the main looper. If the
 * looper is advanced past the 500 ms limit while the Callable is still sleeping, the future is
 * cancelled, the timeout Runnable runs and exactly one warning is logged under the BillingClient
 * tag. A Callable that has already returned is left alone, and nothing is logged.
 */
package billing

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {
    /**
     * This is set only by the timeout Runnable, and JUnit builds a new instance for each test, so
     * it starts false every time.
     */
    private var timedOut = false

    @Test
    fun runWithTimeoutCancelsRequestStillRunning() {
        val future = BillingManager().runWithTimeout(Callable { Thread.sleep(10_000) }, 500, Runnable { timedOut = true })
        // Advancing the clock by exactly the 500 ms limit fires the check while the 10 s sleep is
        // still running.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(future.isCancelled)
        assertTrue(timedOut)
        assertEquals(
            listOf("Async task is taking too long, cancel it!"),
            ShadowLog.getLogsForTag("BillingClient").map { it.msg }
        )
    }

    @Test
    fun runWithTimeoutLeavesFinishedRequestAlone() {
        val future = BillingManager().runWithTimeout(Callable { "done" }, 500, Runnable { timedOut = true })
        // get blocks until the Callable returns, so the task is already done before the looper
        // reaches the timeout.
        assertEquals("done", future.get())
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertFalse(future.isCancelled)
        assertFalse(timedOut)
        assertTrue(ShadowLog.getLogsForTag("BillingClient").isEmpty())
    }
}
