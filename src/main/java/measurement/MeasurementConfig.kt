package measurement

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/** Settings from the source app's manifest meta-data, and the flags. */
class MeasurementConfig(@JvmField var source: Context?) {
    /** The app named by the debug.firebase.analytics.app system property, if any. */
    val debugApp: String?
        get() = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, "debug.firebase.analytics.app") as String?

    private fun metaData(): Bundle? = source?.let {
        it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData
    }

    fun measurementVersion() = 119002L

    fun isEnabled(appId: String?, flag: MeasurementFlags.Flag) = flag.get(appId) as Boolean

    fun readString(key: String): String? = metaData()?.getString(key)

    fun readBoolean(key: String): Boolean? = metaData()?.let { if (it.containsKey(key)) it.getBoolean(key) else null }

    /** A manifest consent default: granted, denied, or uninitialized when the app gives none. */
    fun consentDefault(key: String, dmaSignal: Boolean): ConsentStatus = ConsentStatus.of(readBoolean(key))

    fun hasDeferredSetting() = readBoolean("google_analytics_deferred_collection") != null

    fun isServiceProcess() = Application.getProcessName() != source?.packageName
}
