/*
 * Holds the upload database. UPLOAD_SCHEMA creates its three tables on first open, and warmUp
 * records whether opening succeeded.
 */
package measurement

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

/**
 * The factory's onCreate runs these statements when the file is first created; onUpgrade is empty,
 * so the schema exists only as written at version 1.
 */
val UPLOAD_SCHEMA = listOf(
    "CREATE TABLE trigger_uris (app_id TEXT NOT NULL, uri TEXT NOT NULL, source TEXT NOT NULL, timestamp_millis INTEGER NOT NULL)",
    "CREATE TABLE apps (app_id TEXT PRIMARY KEY, gmp_app_id TEXT, app_instance_id TEXT, dma_consent TEXT)",
    "CREATE TABLE queued_events (app_id TEXT NOT NULL, name TEXT NOT NULL, payload TEXT, sent INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (app_id, name))"
)

/** The upload database. */
class UploadReceiver(controller: UploadController) : UploadPart(controller) {
    // receiverFactory must already be set when this part is built, or create() has nothing to
    // call.
    private val helper = controller.receiverFactory.create()
    private var available = false

    fun warmUp() {
        // available stays false until warmUp succeeds, and UploadStarter uploads nothing while it
        // is false.
        available = try {
            helper.writableDatabase
            true
        } catch (e: SQLiteException) {
            app.logger.error.logValue(e, "Upload database not available")
            false
        }
    }

    fun isAvailable() = available

    // This call does not consult available and opens the database again, so it can still throw.
    fun writableDatabase(): SQLiteDatabase = helper.writableDatabase
}
