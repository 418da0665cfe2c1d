/*
 * Client side of the measurement link: tasks given to enqueue run at once when a service is
 * linked, and otherwise wait in queue while startConnection builds a ServiceConnectionHolder and
 * posts its link to the worker. When the link succeeds, onConnected stores the service and drains
 * the queue in order. The connection field marks a link in progress, so repeated enqueue calls
 * only add to the queue. resetConnection and handleServiceDisconnected clear both fields, so the
 * next enqueue links again; onServiceLost clears only connection.
 */
package measurement;

import android.content.ComponentName;
import android.os.SystemClock;
import app.runner.DispatchRunnable;
import base.Component;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/** The client of the measurement service: links to it, and sends it screens, consent and metadata. */
public class ScreenManager extends Component {
    public MeasurementService service;
    public ServiceConnectionHolder connection;
    public ScheduledExecutorService reconnectExecutor;
    public long lastActive;
    /**
     * Tasks waiting for a link, kept in arrival order.
     */
    private final ArrayList<Runnable> queue = new ArrayList<>();

    public ScreenManager(AppMeasurementImpl app) {
        super(app);
    }

    /** Runs the task once the service is linked, linking it if needed. */
    public void enqueue(Runnable task) {
        assertOnWorker();
        if (service != null) {
            task.run();
        } else {
            queue.add(task);
            startConnection();
        }
    }

    public void startConnection() {
        assertOnWorker();
        // A non-null connection means a link is already under way, so a second caller only waits
        // in the queue.
        if (service != null || connection != null) return;
        ServiceConnectionHolder holder = new ServiceConnectionHolder(this);
        connection = holder;
        UploadController controller = UploadController.getInstance(app);
        // getInstance may have just made the controller, and its constructor posts its setup to
        // this same worker; posting the link after it puts the link behind that setup in the
        // queue.
        app.worker.post(() -> holder.link(controller));
    }

    void onConnected(MeasurementService linked) {
        // The service is set before the queue drains, so a queued task that calls enqueue runs
        // directly instead of adding to the list being iterated.
        service = linked;
        markActive();
        app.logger.verbose.log("Connected to service");
        for (Runnable task : queue) task.run();
        queue.clear();
    }

    public void resetConnection() {
        assertOnWorker();
        // Dropping the link from the controller keeps shutdown from notifying a client that no
        // longer uses it.
        if (connection != null) UploadController.getInstance(app).links.remove(connection);
        service = null;
        connection = null;
    }

    public void onServiceLost() {
        assertOnWorker();
        connection = null;
        app.logger.error.log("Measurement service lost");
    }

    public static void handleServiceDisconnected(ScreenManager manager, ComponentName name) {
        manager.assertOnWorker();
        manager.service = null;
        manager.connection = null;
        manager.app.logger.verbose.logValue(name, "Disconnected from measurement service");
    }

    public void markActive() {
        // elapsedRealtime counts from boot and ignores wall-clock changes.
        lastActive = SystemClock.elapsedRealtime();
    }

    public boolean supportsDma() {
        return service != null;
    }

    public boolean isServiceAvailable() {
        return MeasurementHelper.isServiceEnabled(app.context);
    }

    public AppMetadata buildAppMetadata(boolean withInstanceId) {
        AppMeasurementSession session = app.currentSession();
        // With withInstanceId false the metadata carries a null instance id; UploadBridge stores
        // that null over any earlier value for the app.
        return new AppMetadata(session.appId(), session.gmpAppId(),
            withInstanceId ? app.prefs.appInstanceId.value() : null, app.prefs.dmaPolicy().getSerialized());
    }

    /** Gives the app instance id, made and stored once unless analytics storage is denied. */
    public void requestAppInstanceId(AtomicReference<String> result) {
        String id = app.prefs.appInstanceId.value();
        if (id == null && app.prefs.consentSettings().allows(ConsentType.ANALYTICS_STORAGE)) {
            // The UUID without its four dashes leaves 32 hex characters. When no id is stored and
            // analytics storage is denied, id stays null and callers receive null.
            id = UUID.randomUUID().toString().replace("-", "");
            app.prefs.appInstanceId.update(id);
        }
        result.set(id);
        app.consentManager.appInstanceId.set(id);
    }

    /** Sends the stored trigger config to the service: command 3 when on, 2 when off. */
    public void applyConfig(boolean enabled) {
        enqueue(new ServiceCommand(this, enabled ? 3 : 2));
    }

    public void sendCurrentScreen(ScreenEvent event) {
        // The screen is handed to the worker rather than sent from the calling thread.
        app.worker.post(new DispatchRunnable(23, this, event));
    }
}
