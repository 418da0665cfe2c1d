package measurement

import app.runner.DispatchRunnable

/** Fires its action once when its schedule comes due; kind 13 checks and clears scheduledAt. */
class SessionFlag(private val task: ScheduledTask, private val delayMs: Long, private val action: Runnable) {
    @JvmField var scheduledAt = 0L
    private val due = DispatchRunnable(13, this, task)

    fun restart() {
        task.mainHandler.removeCallbacks(due)
        scheduledAt = System.currentTimeMillis() + delayMs
        task.mainHandler.postDelayed(due, delayMs)
    }

    fun fire() = action.run()
}
