/*
 * Stores the measurement app's values in a private SharedPreferences file, with typed LongPref and
 * BooleanPref accessors and helpers for consent, DMA policy, the enabled flag and trigger
 * timestamps. Every accessor goes through sharedPreferences(), so openPreferences must run before
 * any read or write. Writes use apply, so they change the in-memory values at once and reach disk
 * later.
 */
package measurement

import android.content.Context
import android.content.SharedPreferences
import base.Component

/** The measurement app's stored values, in its own SharedPreferences file. */
class MeasurementPrefs(app: AppMeasurementImpl) : Component(app) {
    @JvmField var preferences: SharedPreferences? = null
    @JvmField val firstOpenTime = LongPref("first_open_time")
    @JvmField val sessionId = LongPref("session_id")
    @JvmField val sessionTimestamp = LongPref("session_timestamp")
    @JvmField val consentString = RemoteConfigState(this, "consent_string")
    @JvmField val appInstanceId = RemoteConfigState(this, "app_instance_id")
    @JvmField val rollouts = RemoteConfigState(this, "rollouts")
    @JvmField val personalizationPref = RemoteConfigState(this, "user_property_allow_personalized_ads")
    @JvmField val triggerConfig = BooleanPref("trigger_config")
    @JvmField val setupDone = BooleanPref("setup_done")

    fun openPreferences() {
        preferences = app.context.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE)
    }

    /**
     * Throws NullPointerException until openPreferences has run.
     */
    fun sharedPreferences(): SharedPreferences = preferences!!

    /** The app's default preferences, where a TCF CMP keeps its strings. */
    fun defaultPreferences(): SharedPreferences =
        app.context.getSharedPreferences(app.context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun consentSettings() = ConsentSettings.parse(sharedPreferences().getString("consent_settings", null))

    /**
     * With nothing stored, the stored source is 100, so any source up to 100 is accepted.
     */
    fun acceptsSource(source: Int) = ConsentSettings.precedes(source, consentSettings().source)

    fun dmaPolicy() = ConsentPolicy.parse(sharedPreferences().getString("dma_consent_settings", null))

    /**
     * contains tells an unset flag, returned as null, apart from a stored true or false.
     */
    fun measurementEnabled(): Boolean? =
        if (sharedPreferences().contains("measurement_enabled")) sharedPreferences().getBoolean("measurement_enabled", true) else null

    fun setMeasurementEnabled(enabled: Boolean?) {
        val editor = sharedPreferences().edit()
        // Passing null removes the key, so isMeasurementEnabled falls back to true.
        if (enabled == null) editor.remove("measurement_enabled") else editor.putBoolean("measurement_enabled", enabled)
        editor.apply()
    }

    fun setDeferredCollection(deferred: Boolean) = sharedPreferences().edit().putBoolean("deferred_analytics_collection", deferred).apply()

    /**
     * With a timestamp of 1000, the session expires once now exceeds 1000 plus SESSION_TIMEOUT_MS;
     * an unwritten timestamp reads as 0.
     */
    fun isSessionExpired(now: Long) = now - sessionTimestamp.read() > SessionManager.SESSION_TIMEOUT_MS

    /** Per trigger source, the timestamp of the newest registered trigger URI. */
    fun triggerTimestamps(): Map<String, Long> = sharedPreferences().all
        .filterKeys { it.startsWith("trigger_ts_") }
        .map { (key, value) -> key.removePrefix("trigger_ts_") to value as Long }.toMap()

    /**
     * Source abc is stored under trigger_ts_abc, which triggerTimestamps strips back to abc; the
     * value must be a Long for that cast.
     */
    fun recordTrigger(source: String, timestamp: Long) = sharedPreferences().edit().putLong("trigger_ts_$source", timestamp).apply()

    inner class LongPref(private val key: String) {
        // Missing keys read as 0 here and as false in BooleanPref.
        fun read() = sharedPreferences().getLong(key, 0L)

        fun write(value: Long) = sharedPreferences().edit().putLong(key, value).apply()
    }

    inner class BooleanPref(private val key: String) {
        fun current() = sharedPreferences().getBoolean(key, false)

        fun put(value: Boolean) = sharedPreferences().edit().putBoolean(key, value).apply()
    }
}
