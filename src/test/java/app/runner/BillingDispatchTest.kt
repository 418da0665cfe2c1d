/*
 * Runs DispatchRunnable directly for billing kinds and checks who hears about it. Each timeout
 * kind must call the recorder exactly once with TIMED_OUT and write exactly one BillingClient log
 * line. Kind 8 must log when no update listener is set and must forward the result once one is.
 */
package app.runner

import billing.BillingConstants.TIMED_OUT
import billing.BillingManager
import billing.BillingResult
import callbacks.BillingCallback
import listeners.UpdateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import queries.ListResultCallback

@RunWith(RobolectricTestRunner::class)
class BillingDispatchTest {
    /**
     * Implements both callback interfaces and records each call as its name followed by its
     * arguments, so a single list comparison checks which method ran, with what, and how often.
     */
    private class Recorder : BillingCallback, ListResultCallback {
        val calls = ArrayList<List<Any?>>()
        override fun onListResult(result: BillingResult, items: List<Any?>) { calls += listOf("onListResult", result, items) }
        override fun onItemResult(result: BillingResult, item: Any?) { calls += listOf("onItemResult", result, item) }
        override fun onResult(result: BillingResult) { calls += listOf("onResult", result) }
        override fun onCompleted(result: BillingResult) { calls += listOf("onCompleted", result) }
        override fun onResults(result: BillingResult, items: List<Any?>) { calls += listOf("onResults", result, items) }
    }

    @Test
    fun timeoutKindsAnswerListenerOnceAndLogFailure() {
        val cases = listOf(
            Triple(3, 9, listOf("onListResult", TIMED_OUT, emptyList<Any>())),
            Triple(4, null, listOf("onResult", TIMED_OUT)),
            Triple(6, 11, listOf("onItemResult", TIMED_OUT, null)),
            Triple(7, 7, listOf("onResults", TIMED_OUT, emptyList<Any>())),
            Triple(9, null, listOf("onListResult", TIMED_OUT, emptyList<Any>())),
            Triple(10, 3, listOf("onResult", TIMED_OUT)),
            Triple(11, 13, listOf("onCompleted", TIMED_OUT)),
            Triple(12, null, listOf("onCompleted", TIMED_OUT))
        )
        // Each triple is a kind, the operation number expected at the start of the log line or
        // null, and the one expected call.
        for ((kind, operation, expected) in cases) {
            // Clearing the log between kinds lets single() see only this kind's line.
            ShadowLog.reset()
            val recorder = Recorder()
            DispatchRunnable(kind, recorder, BillingManager()).run()
            assertEquals("kind $kind", listOf(expected), recorder.calls)
            // single() fails when the kind logs nothing or more than one line.
            val log = ShadowLog.getLogsForTag("BillingClient").single().msg
            assertTrue(log, log.contains("reason 24: -3 ${TIMED_OUT.debugMessage}"))
            // A null operation skips the prefix check and keeps only the reason check.
            if (operation != null) assertTrue(log, log.startsWith("Operation $operation failed"))
        }
    }

    @Test
    fun purchasesUpdatedGoesToListenerOrIsLogged() {
        val manager = BillingManager()
        // The first run comes before any listener is set, so only the log can record it.
        DispatchRunnable(8, TIMED_OUT, manager).run()
        assertEquals(
            listOf("No valid listener is set in BroadcastManager"),
            ShadowLog.getLogsForTag("BillingClient").map { it.msg }
        )
        val received = ArrayList<BillingResult?>()
        manager.broadcasts.listener = UpdateListener { result, _ -> received += result }
        // The same manager now has a listener, and the result must reach it unchanged.
        DispatchRunnable(8, TIMED_OUT, manager).run()
        assertEquals(listOf(TIMED_OUT), received)
    }
}
