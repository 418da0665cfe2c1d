package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import measurement.AppMeasurementImpl
import measurement.DelayedTask
import measurement.MeasurementFlags

/** Hears that trigger URIs or upload batches are available, and fetches or uploads them. */
class MeasurementReceiver @JvmOverloads constructor(private val measurement: AppMeasurementImpl? = null) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Started from the manifest it has no app yet, and takes the process's one.
        val app = measurement ?: AppMeasurementImpl.getInstance(context, null)
        if (intent.action == "com.google.android.gms.measurement.TRIGGERS_AVAILABLE") {
            DelayedTask(app.consentManager, app, 0).schedule(0L)
        } else {
            app.adIdManager.scheduleUpload(MeasurementFlags.CLIENT_UPLOAD_DELAY.get(null) as Long)
        }
    }
}
