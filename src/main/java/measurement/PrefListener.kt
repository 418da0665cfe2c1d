package measurement

import android.content.SharedPreferences

/** Refreshes the TCF data when the app's CMP changes one of its IABTCF_ strings. */
class PrefListener(private val owner: ConsentManager) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if (key != null && key.startsWith("IABTCF_")) owner.tcfTask.schedule(500L)
    }
}
