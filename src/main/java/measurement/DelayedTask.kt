package measurement

import app.runner.DispatchRunnable

/** A consent manager task run on the worker after a delay: 0 fetches trigger URIs, 1 retries them, 2 refreshes TCF data. */
class DelayedTask(private val owner: ConsentManager, private val app: AppMeasurementImpl, private val kind: Int) : Runnable {
    fun schedule(delayMs: Long) {
        app.worker.handler.removeCallbacks(this)
        app.worker.postDelayed(this, delayMs)
    }

    override fun run() {
        when (kind) {
            0 -> app.screenManager().enqueue {
                val uris = app.screenManager().service.triggerUris(app.currentSession().appId())
                DispatchRunnable(18, uris, owner).run()
            }
            1 -> owner.processTriggers()
            else -> owner.refreshTcfData()
        }
    }
}
