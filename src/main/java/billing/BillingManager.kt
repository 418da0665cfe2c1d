/*
 * Runs billing requests one at a time on a background thread, with a timeout posted to the main
 * looper. Failures become a log line plus the matching listener callback, and each report method
 * logs under its own operation number: 2, 8 or 12.
 */
package billing

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.runner.DispatchRunnable
import callbacks.BillingCallback
import com.google.android.gms.internal.play_billing.zzco
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future

class BillingManager {
    val broadcasts = BroadcastManager()
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    /** Runs [request] on the executor; once [timeoutMillis] pass, kind 5 cancels it if still running. */
    fun <T> runWithTimeout(request: Callable<T>, timeoutMillis: Long, onTimeout: Runnable?): Future<T> {
        val future = executor.submit(request)
        // The timeout is posted whether or not the request finishes first, so kind 5 runs on the
        // main thread after timeoutMillis in every case.
        handler.postDelayed(DispatchRunnable(5, onTimeout, future), timeoutMillis)
        return future
    }

    fun logFailure(reason: Int, operation: Int, result: BillingResult, extra: Any? = null) {
        // For reason 4, operation 2 and extra x, the line reads "Operation 2 failed, reason 4:
        // <code> <message> (x)"; a null extra adds nothing.
        Log.w(
            "BillingClient",
            "Operation $operation failed, reason $reason: ${result.responseCode} ${result.debugMessage}" +
                (extra?.let { " ($it)" } ?: "")
        )
    }

    fun reportFailure(listener: BillingCallback, result: BillingResult, reason: Int, extra: Any?) {
        logFailure(reason, 2, result, extra)
        listener.onResult(result)
    }

    fun reportLookupFailure(listener: BillingCallback, result: BillingResult, reason: Int, extra: Any?) {
        logFailure(reason, 8, result, extra)
        listener.onListResult(result, zzco.zzl())
    }

    fun reportTaskFailure(listener: BillingCallback, result: BillingResult, reason: Int, extra: Any?) {
        logFailure(reason, 12, result, extra)
        listener.onCompleted(result)
    }
}
