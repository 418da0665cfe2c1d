package measurement

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import base.Component

/** A part of the upload controller; initialize() counts it as ready. */
open class UploadPart(@JvmField val controller: UploadController) : Component(controller.app) {
    override fun initialize() {
        super.initialize()
        controller.readyCount++
        initialized = true
    }
}

/** Makes the open helper of the upload database. */
class UploadReceiverFactory(controller: UploadController) : UploadPart(controller) {
    fun create() = object : SQLiteOpenHelper(app.context, "upload.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = UPLOAD_SCHEMA.forEach(db::execSQL)

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}

/** When uploads first ran on this device. */
class UploadLifecycle(controller: UploadController) : UploadPart(controller) {
    @JvmField val firstRunTime = StoredTime(app.context.getSharedPreferences("upload_prefs", 0), "first_run_time")

    class StoredTime(private val prefs: android.content.SharedPreferences, private val key: String) {
        fun read() = prefs.getLong(key, 0)

        fun write(time: Long) = prefs.edit().putLong(key, time).apply()
    }
}

/** Counts the queued events not yet sent. */
class UploadCounter(controller: UploadController) : UploadPart(controller) {
    fun pending() = DatabaseUtils.queryNumEntries(controller.database.writableDatabase(), "queued_events", "sent = 0")
}

/** Starts an upload when the database is there and events wait. */
class UploadStarter(controller: UploadController) : UploadPart(controller) {
    fun start() {
        if (controller.database.isAvailable() && controller.counter.pending() > 0) controller.uploadWorker.upload()
    }
}

/** Hands the queued events to the log and marks them sent: the server is out of reach. */
class UploadWorker(controller: UploadController) : UploadPart(controller) {
    fun upload() {
        val db = controller.database.writableDatabase()
        val log = controller.logger().verbose
        db.query("queued_events", arrayOf("app_id", "name", "payload"), "sent = 0", null, null, null, null).use {
            while (it.moveToNext()) log.logThreeValues("Uploading queued event. App ID, name, payload", it.getString(0), it.getString(1), it.getString(2))
        }
        val sent = db.update("queued_events", ContentValues().apply { put("sent", 1) }, "sent = 0", null)
        log.logValue(sent, "Queued events uploaded. count")
    }
}

/** Schedules the next upload after an event is saved. */
class UploadScheduler(controller: UploadController) : UploadPart(controller) {
    fun schedule() = controller.worker().postDelayed({ controller.startUploads() }, MeasurementFlags.CLIENT_UPLOAD_DELAY.get(null) as Long)
}
