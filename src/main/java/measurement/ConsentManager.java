/*
 * Keeps the app's consent settings, measurement-enabled flag, user properties and trigger URI
 * registrations, doing most of its work on the measurement worker. Calls that may come from other
 * threads post a DispatchRunnable to the worker: enabling, setting the current id, fetching the
 * session id and storing a DMA policy. Methods that call assertOnWorker must already be running
 * there. Trigger URIs wait in the pending queue and are registered one at a time through the
 * platform MeasurementManager. Each outcome comes back to the worker as kind 29, together with an
 * InterceptorCallback for that URI.
 */
package measurement;

import android.adservices.measurement.MeasurementManager;
import android.net.Uri;
import android.os.OutcomeReceiver;
import app.runner.DispatchRunnable;
import base.Component;
import com.google.android.gms.internal.measurement.zzcy;
import futures.InterceptorCallback;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/** Consent, measurement enabling, the event interceptor and the registration of trigger URIs. */
public class ConsentManager extends Component {
    public final AtomicReference<String> appInstanceId = new AtomicReference<>();
    public final FirstOpenTracker firstOpen;
    public PrefListener tcfListener;
    public DelayedTask tcfTask;
    public DelayedTask triggerTask;
    public DelayedTask retryTask;
    public InterceptorCallback interceptor;
    public boolean registering;
    public boolean backgroundBlocked;
    /** Seconds before the next retry of a failed registration. */
    public int retryDelay = 1;
    private ConsentSettings consent;
    /**
     * pendingTriggers hands this queue out as is, so callers fill this same queue. ArrayDeque has
     * no locking, and processTriggers reads it on the worker.
     */
    private final ArrayDeque<TriggerUri> pending = new ArrayDeque<>();

    public ConsentManager(AppMeasurementImpl app) {
        super(app);
        firstOpen = new FirstOpenTracker(app);
    }

    /** Stores consent settings whose source takes precedence; at start-up the caller applies them itself. */
    public void updateConsent(ConsentSettings settings, boolean startUp) {
        // With a stored source of 30, a proposed -10 or 30 is accepted but 100 is rejected.
        if (!app.prefs.acceptsSource(settings.source)) {
            app.logger.info.logValue(settings.source, "Lower precedence consent source ignored, proposed source");
            return;
        }
        app.prefs.sharedPreferences().edit().putString("consent_settings", settings.getSerialized()).apply();
        if (!startUp) applyConsent(settings);
    }

    public void applyConsent(ConsentSettings settings) {
        consent = settings;
        app.logger.verbose.logValue(settings, "Applying consent");
    }

    /** Stores a DMA policy through kind 21: at once on the worker, or posted to it. */
    public void updatePolicy(ConsentPolicy policy, boolean onWorker) {
        DispatchRunnable task = new DispatchRunnable(21, this, policy);
        if (onWorker) task.run();
        else app.worker.post(task);
    }

    public void setUserProperty(String origin, String name, String value, boolean fromApp) {
        // Stored under user_property_ plus the name, so allow_personalized_ads lands on the key
        // that MeasurementPrefs.personalizationPref uses.
        new RemoteConfigState(app.prefs, "user_property_" + name).update(value);
        app.logger.verbose.logThreeValues("Setting user property (origin, name, value)", origin, name, value);
    }

    /** Copies the TCF string that the app's CMP stored into the measurement prefs. */
    public void refreshTcfData() {
        assertOnWorker();
        String tcString = app.prefs.defaultPreferences().getString("IABTCF_TCString", null);
        app.prefs.consentString.update(tcString);
        app.logger.debug.logValue(tcString, "Tcf consent string");
    }

    /** Links to the measurement service unless analytics storage is denied. */
    public void startCollection() {
        // Collection still links when no consent has been applied yet or the analytics status is
        // uninitialized, since only DENIED refuses.
        if (consent == null || consent.allows(ConsentType.ANALYTICS_STORAGE)) app.screenManager().startConnection();
    }

    public void applyEnabled(Boolean enabled, boolean persist) {
        assertOnWorker();
        if (persist) app.prefs.setMeasurementEnabled(enabled);
        app.logger.verbose.logValue(enabled, "Setting measurement enabled");
        // The decision reads the stored flag, not enabled: with persist false and nothing stored,
        // enabled false still starts collection.
        if (app.isMeasurementEnabled()) startCollection();
        else app.screenManager().resetConnection();
    }

    public void setMeasurementEnabled(Boolean enabled) {
        app.worker.post(new DispatchRunnable(20, this, enabled));
    }

    public void setCurrentId(String id) {
        app.worker.post(new DispatchRunnable(17, id, this));
    }

    public void getSessionId(zzcy receiver) {
        app.worker.post(new DispatchRunnable(19, this, receiver));
    }

    public ArrayDeque<TriggerUri> pendingTriggers() {
        return pending;
    }

    /** Registers the next pending trigger URI, one at a time; kind 29 handles the outcome. */
    public void processTriggers() {
        assertOnWorker();
        // Only one registration runs at a time; the next one waits for a later call made once
        // registering is false again.
        if (registering || pending.isEmpty()) return;
        registering = true;
        TriggerUri next = pending.poll();
        CompletableFuture<Object> future = new CompletableFuture<>();
        InterceptorCallback callback = new InterceptorCallback(this, next);
        // whenComplete runs on both success and failure, and posting brings kind 29 back onto the
        // worker, whichever thread completed the future.
        future.whenComplete((result, error) -> app.worker.post(new DispatchRunnable(29, callback, future)));
        try {
            MeasurementManager manager = app.context.getSystemService(MeasurementManager.class);
            // Runnable::run delivers the outcome on the thread the platform calls back on. A
            // missing MeasurementManager makes this line throw NullPointerException, which is
            // caught below.
            manager.registerTrigger(Uri.parse(next.getUri()), Runnable::run, new OutcomeReceiver<Object, Exception>() {
                @Override
                public void onResult(Object result) {
                    future.complete(result);
                }

                @Override
                public void onError(Exception error) {
                    future.completeExceptionally(error);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            // LinkageError covers devices without these platform classes; completing the future
            // here means kind 29 runs on every path.
            future.completeExceptionally(e);
        }
    }
}
