package taskexec

import android.os.Handler
import android.os.Looper

// Posts tasks to the main looper.
object MainThreadPoster {
    fun getInstance() = this

    fun post(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
