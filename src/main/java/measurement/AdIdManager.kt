/*
 * Marks client uploads as eligible only on API level 30 or higher with the upload service enabled,
 * and schedules the upload job through JobScheduler. uploadState stays null until loadEligibility
 * finds both conditions.
 */
package measurement

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.os.Build
import base.Component
import com.google.android.gms.internal.measurement.zzih

/** Decides whether the app may upload from the client, and schedules the upload job. */
class AdIdManager(app: AppMeasurementImpl) : Component(app) {
    private var eligibility: zzih? = null

    fun loadEligibility() {
        if (Build.VERSION.SDK_INT >= 30 && MeasurementHelper.isServiceEnabled(app.context)) {
            eligibility = zzih.CLIENT_UPLOAD_ELIGIBLE
        }
    }

    fun uploadState() = eligibility

    fun scheduleUpload(delayMs: Long?) {
        // A null delay means no minimum latency, and the fixed id means a new schedule replaces
        // any pending job with id 119.
        val job = JobInfo.Builder(UPLOAD_JOB_ID, ComponentName(app.context, UploadJobService::class.java))
            .setMinimumLatency(delayMs ?: 0L).build()
        app.context.getSystemService(JobScheduler::class.java)!!.schedule(job)
        app.logger.verbose.logValue(delayMs, "Scheduled upload job, delay in millis")
    }

    companion object {
        const val UPLOAD_JOB_ID = 119
    }
}
