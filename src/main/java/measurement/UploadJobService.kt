/*
 * Runs the upload work on the app's worker: onStartJob posts an UploadJob for the process's
 * controller and returns at once, and onUploadProcessed ends the job without a reschedule. On
 * destroy the controller disconnects every linked client.
 */
package measurement

import android.app.job.JobParameters
import android.app.job.JobService
import jobs.UploadJob

/** The job Android starts to upload queued events. */
class UploadJobService : JobService() {
    private fun controller() = UploadController.getInstance(AppMeasurementImpl.getInstance(this, null))

    override fun onStartJob(params: JobParameters?): Boolean {
        val controller = controller()
        controller.runOnWorker(UploadJob(this, params, controller))
        // Returning true tells JobScheduler the work goes on after this method returns.
        return true
    }

    /**
     * False means a stopped job is not rescheduled.
     */
    override fun onStopJob(params: JobParameters?) = false

    override fun onDestroy() {
        controller().shutdown()
        super.onDestroy()
    }

    fun onUploadProcessed(params: JobParameters?) = jobFinished(params, false)
}
