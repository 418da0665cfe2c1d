package measurement

import android.os.Handler
import android.os.Looper
import checks.Guards

/** Where session flags are timed (the main thread) and handled (the app's worker). */
class ScheduledTask(private val app: AppMeasurementImpl) {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    fun verifyState() = Guards.check("Scheduled task run before start-up", app.started)

    fun thread(): Handler = app.worker.handler
}
