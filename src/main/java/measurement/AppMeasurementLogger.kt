package measurement

import android.util.Log

/** The measurement log, one channel a priority, under the tag FA. */
class AppMeasurementLogger {
    @JvmField val error = Channel(Log.ERROR)
    @JvmField val warning = Channel(Log.WARN)
    @JvmField val notice = Channel(Log.WARN)
    @JvmField val info = Channel(Log.INFO)
    @JvmField val debug = Channel(Log.DEBUG)
    @JvmField val verbose = Channel(Log.VERBOSE)

    class Channel(private val priority: Int) {
        fun log(message: String) {
            Log.println(priority, "FA", message)
        }

        fun logValue(value: Any?, message: String) = log("$message: $value")

        fun logValues(message: String, first: Any?, second: Any?) = log("$message, $first, $second")

        fun logThreeValues(message: String, first: Any?, second: Any?, third: Any?) =
            log("$message, $first, $second, $third")
    }

    companion object {
        /** Quotes a value, so an empty or missing one still shows in the line. */
        @JvmStatic
        fun safeString(value: Any?) = if (value == null) null else "'$value'"
    }
}
