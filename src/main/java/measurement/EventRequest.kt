package measurement

import com.google.android.gms.internal.measurement.zzdh

/** What the app was started with: the host's launch parameters and the start time. */
class EventRequest(@JvmField val launchParams: zzdh?, @JvmField val sessionStart: Long)
