/*
 * Checks whether the measurement receiver and the upload job service are declared and enabled for
 * the app. Each lookup returns false when the manifest lacks the component.
 */
package measurement

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import receivers.MeasurementReceiver

/** Whether the app's manifest declares, and leaves enabled, the measurement receiver and service. */
object MeasurementHelper {
    @JvmStatic
    fun isReceiverEnabled(context: Context) = try {
        // Flags 0 requests no extra metadata; only the enabled field is read.
        context.packageManager.getReceiverInfo(ComponentName(context, MeasurementReceiver::class.java), 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    @JvmStatic
    fun isServiceEnabled(context: Context) = try {
        context.packageManager.getServiceInfo(ComponentName(context, UploadJobService::class.java), 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
