package jobs

import android.app.job.JobParameters
import android.app.job.JobService
import app.runner.DispatchRunnable
import measurement.UploadController

/** The upload work of one job: uploads, then reports to the service (kind 26). */
class UploadJob(@JvmField val service: JobService, private val params: JobParameters?, private val controller: UploadController) : Runnable {
    override fun run() {
        controller.startUploads()
        controller.worker().post(DispatchRunnable(26, params, this))
    }
}
