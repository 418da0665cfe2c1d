package measurement

/** A stored string of the measurement prefs. */
class RemoteConfigState(private val prefs: MeasurementPrefs, private val key: String) {
    fun value(): String? = prefs.sharedPreferences().getString(key, null)

    fun update(value: String?) = prefs.sharedPreferences().edit().putString(key, value).apply()
}
