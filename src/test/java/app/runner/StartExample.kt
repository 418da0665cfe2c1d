/*
 * Has no assertions: it starts measurement and the upload job as a host app would and prints the
 * log. Idling the loopers in turn runs work posted during start-up, including work one thread
 * queues for another.
 */
package app.runner

import com.google.android.gms.internal.measurement.zzdh
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService
import measurement.UploadJobService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The host's part only: starts measurement and the upload side, then prints the log. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // Robolectric logs go to standard output so the run can be read.
        ShadowLog.stream = System.out
        val service = AppMeasurementDynamiteService()
        service.initialize(RuntimeEnvironment.getApplication(), zzdh(System.currentTimeMillis(), "app", null))
        // idle runs every task queued on the worker looper so far.
        val worker = shadowOf(service.a.worker.looper)
        worker.idle()
        // The job starts with null parameters and posts its upload to the worker.
        Robolectric.buildService(UploadJobService::class.java).create().get().onStartJob(null)
        worker.idle()
        // Work run on the main looper can queue more on the worker, hence the last worker idle.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        worker.idle()
    }
}
