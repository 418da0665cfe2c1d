package measurement

import base.Component

/** The app being measured: its ids from the manifest, and the current id it sets. */
class AppMeasurementSession(app: AppMeasurementImpl, @JvmField val sessionStart: Long, @JvmField val launchTimestamp: Long) :
    Component(app) {
    private var appId = ""
    private var gmpAppId: String? = null
    private var admobAppId: String? = null
    @JvmField var currentId: String? = null

    fun loadAppInfo() {
        appId = app.context.packageName
        gmpAppId = app.config.readString("google_app_id")
        admobAppId = app.config.readString("com.google.android.gms.ads.APPLICATION_ID")
    }

    fun appId() = appId

    fun gmpAppId() = gmpAppId

    fun admobAppId() = admobAppId

    fun onIdChanged() = app.logger.verbose.logValue(currentId, "Current id changed")
}
