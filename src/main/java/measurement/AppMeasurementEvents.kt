package measurement

import base.Component

/** The events the client keeps on the device, in its local database, until the service takes them. */
class AppMeasurementEvents(app: AppMeasurementImpl) : Component(app) {
    fun attach() = initialize()

    /** Drops the kept events, as after a change of app id. */
    fun reset() = app.context.deleteDatabase("google_app_measurement_local.db")
}
