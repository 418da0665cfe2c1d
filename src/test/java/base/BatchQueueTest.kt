/*
 * Tests BatchQueue under Robolectric: adds made in one burst reach the consumer together as a
 * single list, the queue is empty afterwards, and flushing an empty queue never calls the
 * consumer.
 */
package base

import android.os.Looper
import app.runner.DispatchRunnable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatchQueueTest {
    @Test
    fun burstOfAddsIsFlushedOnce() {
        val batches = ArrayList<List<Any?>>()
        val queue = BatchQueue { batches.add(it) }
        queue.add("a")
        queue.add("b")
        queue.add("c")
        // Nothing is delivered until pending main-looper work runs; three adds then give one list
        // of three items, not three separate lists.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("a", "b", "c")), batches)
        assertTrue(queue.items.isEmpty())
    }

    @Test
    fun emptyQueueIsNotFlushed() {
        // Kind 1 with a BatchQueue argument flushes it directly, and the fail inside the consumer
        // breaks the test if an empty batch is ever handed over.
        DispatchRunnable(1, null, BatchQueue { fail("flushed") }).run()
    }
}
