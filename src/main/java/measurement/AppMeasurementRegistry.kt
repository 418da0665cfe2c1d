package measurement

import base.Component

/** The registry of the app's measurement components; it has no state of its own beyond being taken in. */
class AppMeasurementRegistry(app: AppMeasurementImpl) : Component(app)
