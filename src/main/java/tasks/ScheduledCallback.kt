package tasks

import app.runner.DispatchRunnable
import measurement.ServiceConnectionHolder

/** A check run on an executor for [runnable]; kind 8 treats a service still missing after a reconnect delay as lost. */
class ScheduledCallback(private val runnable: DispatchRunnable, private val kind: Int) : Runnable {
    override fun run() {
        val manager = (runnable.firstArg as ServiceConnectionHolder).owner
        manager.app.worker.post {
            if (manager.service == null) manager.onServiceLost()
        }
    }
}
