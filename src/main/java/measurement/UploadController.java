/*
 * Keeps one upload controller per measurement app in a static map. Its constructor posts a setup
 * task to the app's worker, and the parts it holds count themselves in readyCount as they
 * initialize. Clients link only while ready is set, and links lists them so shutdown can notify
 * each one. saveEvent writes to queued_events and asks the scheduler for a delayed startUploads,
 * which uploads only when the database opened and unsent rows exist.
 */
package measurement;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.runner.DispatchRunnable;
import base.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Stores and uploads queued events; its parts are set up on the worker by kind 28. */
public class UploadController {
    /**
     * Keyed by app; getInstance is synchronized because this HashMap is not.
     */
    private static final Map<AppMeasurementImpl, UploadController> instances = new HashMap<>();
    public final AppMeasurementImpl app;
    public final Context configSource;
    public final AtomicBoolean ready = new AtomicBoolean();
    /**
     * Copy-on-write iteration works on a snapshot, so removals made by resetConnection while
     * shutdown loops do not throw.
     */
    public final List<ServiceConnectionHolder> links = new CopyOnWriteArrayList<>();
    public final int requiredCount = 5;
    public int readyCount;
    public List<Runnable> pendingTasks;
    public UploadReceiverFactory receiverFactory;
    public UploadReceiver database;
    public UploadLifecycle lifecycle;
    public UploadCounter counter;
    public UploadStarter starter;
    public UploadWorker uploadWorker;
    public UploadScheduler scheduler;

    private UploadController(AppMeasurementImpl app) {
        this.app = app;
        // The application context lives as long as the process, which matches a controller held in
        // a static map.
        configSource = app.context.getApplicationContext();
        app.worker.post(new DispatchRunnable(28, this, null));
    }

    public static synchronized UploadController getInstance(AppMeasurementImpl app) {
        // computeIfAbsent runs the constructor, and so posts the setup task, only the first time
        // an app is seen.
        return instances.computeIfAbsent(app, UploadController::new);
    }

    public static void requireInitialized(Component part) {
        AppMeasurementImpl.ensureInitialized(part);
    }

    public MeasurementConfig config() {
        return app.config;
    }

    public AppMeasurementLogger logger() {
        return app.logger;
    }

    public MeasurementWorker worker() {
        return app.worker;
    }

    public void checkSetup() {
        if (!ready.get()) throw new IllegalStateException("UploadController is not initialized");
    }

    public void runOnWorker(Runnable task) {
        app.worker.post(new DispatchRunnable(this, task));
    }

    public void runPendingTasks() {
        while (!pendingTasks.isEmpty()) pendingTasks.remove(0).run();
    }

    public void startUploads() {
        starter.start();
    }

    public AppMetadata appMetadata(String appId) {
        try (Cursor c = database.writableDatabase().query("apps", null, "app_id = ?", new String[] {appId}, null, null, null)) {
            // Columns 1 to 3 follow the schema order gmp_app_id, app_instance_id, dma_consent.
            // app_id is the primary key, so at most one row matches, and an unknown app gives
            // null.
            return c.moveToFirst() ? new AppMetadata(appId, c.getString(1), c.getString(2), c.getString(3)) : null;
        }
    }

    public void saveEvent(QueuedEvent event, AppMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("app_id", metadata.getAppId());
        values.put("name", event.getName());
        values.put("payload", event.getPayload().unwrap());
        // The key is (app_id, name) and sent is not in values, so saving the same name again
        // replaces the row with sent back at 0 and queues it for another upload.
        database.writableDatabase().insertWithOnConflict("queued_events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Every save posts its own delayed start; starts that come after an earlier one has sent
        // everything find no pending rows and do nothing.
        scheduler.schedule();
    }

    public void removeEvent(QueuedEvent event, AppMetadata metadata) {
        // Only app_id and name select the row; the payload plays no part.
        database.writableDatabase().delete("queued_events", "app_id = ? AND name = ?", new String[] {metadata.getAppId(), event.getName()});
    }

    public void shutdown() {
        for (ServiceConnectionHolder link : links) link.onServiceDisconnected(new ComponentName(app.context, UploadJobService.class));
        // Each holder only posts its disconnect to the worker, so clearing right after the loop
        // drops links whose callbacks are still pending.
        links.clear();
    }
}
