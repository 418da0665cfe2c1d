package measurement

import base.Component

/** On the app's first open, a consent string left from earlier (such as a restored backup) is due to be cleared. */
class FirstOpenTracker(app: AppMeasurementImpl) : Component(app) {
    fun isPending() = app.prefs.firstOpenTime.read() == app.startTime

    fun isDue() = !app.prefs.consentString.value().isNullOrEmpty()
}
