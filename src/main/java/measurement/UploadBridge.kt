/*
 * Serves the measurement service in-process from the upload controller's database. Metadata
 * becomes one apps row per app id, trigger URIs are read back in insertion order, and the current
 * screen is held only in memory.
 */
package measurement

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.runner.DispatchRunnable

/** The measurement service on the upload side. */
class UploadBridge(@JvmField val controller: UploadController) : MeasurementService {
    data class Screen(val timestamp: Long, val screenClass: String?, val screenName: String?, val packageName: String)

    /**
     * Volatile makes the latest screen visible to readers on other threads.
     */
    @Volatile var currentScreen: Screen? = null

    fun sendEvent(event: QueuedEvent) = controller.worker().post(DispatchRunnable(16, this, event))

    override fun sendCurrentScreen(timestamp: Long, screenClass: String?, screenName: String?, packageName: String) {
        currentScreen = Screen(timestamp, screenClass, screenName, packageName)
        controller.logger().verbose.logValue(currentScreen, "Current screen")
    }

    override fun sendMetadata(command: Int, metadata: AppMetadata) {
        controller.logger().verbose.logValues("Storing app metadata. command, App ID", command, metadata.appId)
        val values = ContentValues().apply {
            put("app_id", metadata.appId)
            put("gmp_app_id", metadata.gmpAppId)
            put("app_instance_id", metadata.appInstanceId)
            put("dma_consent", metadata.dmaConsent)
        }
        // With CONFLICT_REPLACE a second call for the same app_id replaces the whole row, so a
        // null field overwrites the earlier value.
        controller.database.writableDatabase().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun triggerUris(appId: String) = controller.database.writableDatabase()
        .query("trigger_uris", arrayOf("uri", "source", "timestamp_millis"), "app_id = ?", arrayOf(appId), null, null, "rowid")
        .use { c -> List(c.count) { c.moveToNext(); TriggerUri(c.getString(0), c.getString(1), c.getLong(2)) } }
}
