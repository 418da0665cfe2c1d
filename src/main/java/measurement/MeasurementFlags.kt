package measurement

/** Flags whose values stand in for server-sent config: defaults here, changed by a config update through set(). */
object MeasurementFlags {
    class Flag(private val defaultValue: Any) {
        @Volatile private var value: Any? = null

        fun get(appId: String?): Any = value ?: defaultValue

        fun set(newValue: Any?) {
            value = newValue
        }
    }

    @JvmField val CLIENT_UPLOADS = Flag(true)
    @JvmField val CLIENT_UPLOAD_DELAY = Flag(10000L)
    @JvmField val TRIGGER_URIS = Flag(true)
    @JvmField val TRIGGER_BOOT_DELAY = Flag(90)
    @JvmField val TRIGGER_URI_MAX_AGE = Flag(2592000000L)
    @JvmField val TRIGGER_ERROR_TYPES = Flag(true)
    @JvmField val MAX_TRIGGER_RETRY = Flag(64)
    @JvmField val GMP_ID_ONLY = Flag(false)
    @JvmField val DELAYED_RECONNECT = Flag(true)
    @JvmField val RECONNECT_DELAY = Flag(5000L)
}
