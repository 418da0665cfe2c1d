package measurement

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/** The measurement app's own thread: all of its components' work runs here. */
class MeasurementWorker {
    private val thread = HandlerThread("Measurement Worker").apply { start() }
    @JvmField val looper: Looper = thread.looper
    @JvmField val handler = Handler(looper)

    fun post(task: Runnable) = handler.post(task)

    fun postDelayed(task: Runnable, delayMs: Long) = handler.postDelayed(task, delayMs)

    fun assertOnWorker() {
        if (Looper.myLooper() != looper) throw IllegalStateException("Call expected from worker thread")
    }
}
