package measurement

import base.Component

/** Starts sessions: restarting engagement starts a new one once its flag comes due. */
class SessionManager(app: AppMeasurementImpl) : Component(app) {
    @JvmField val engagement = SessionFlag(ScheduledTask(app), SESSION_START_DELAY_MS) { startSession() }

    private fun startSession() {
        val now = System.currentTimeMillis()
        app.prefs.sessionId.write(now / 1000)
        app.prefs.sessionTimestamp.write(now)
        app.logger.verbose.logValue(now / 1000, "Session started, id")
    }

    companion object {
        const val SESSION_START_DELAY_MS = 1000L
        const val SESSION_TIMEOUT_MS = 1800000L
    }
}
