package loader

import java.util.concurrent.Executor

// Runs load on the executor in a LoadJob; a new job waits while one is being cancelled.
class Loader(private val executor: Executor, val load: () -> Any?) {
    @JvmField var currentTask: LoadJob? = null
    @JvmField var cancellingTask: LoadJob? = null
    @JvmField var abandoned = false
    @JvmField var completeListener: Any? = null

    fun start() {
        currentTask = LoadJob(this)
        runPending()
    }

    fun runPending() {
        val job = currentTask
        if (cancellingTask == null && job != null) executor.execute(job)
    }
}
