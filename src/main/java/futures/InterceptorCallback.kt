package futures

import measurement.ConsentManager
import measurement.TriggerUri

/** A pending call of [owner] for [payload]: a trigger URI's registration, or the app's event interceptor. */
class InterceptorCallback(@JvmField val owner: Any, @JvmField val payload: Any?) {
    /** Records the registered URI's timestamp for its source, so it is not registered again. */
    fun complete() {
        val uri = payload as TriggerUri
        (owner as ConsentManager).app.prefs.recordTrigger(uri.source, uri.timestamp)
    }

    override fun toString() = "InterceptorCallback($payload)"
}
