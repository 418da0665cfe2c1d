package base;

import measurement.AppMeasurementImpl;

/** Base of the measurement components: the app they belong to and their set-up state. */
public class Component {
    public final AppMeasurementImpl app;
    /** Set once the component's own set-up step has run. */
    public boolean initialized;
    /** Set by initialize(), when the app has taken the component in. */
    public boolean active;

    public Component(AppMeasurementImpl app) {
        this.app = app;
    }

    public void initialize() {
        if (active) throw new IllegalStateException("Can't initialize twice");
        active = true;
    }

    public void assertOnWorker() {
        app.worker.assertOnWorker();
    }

    public void assertInitialized() {
        if (!active) throw new IllegalStateException("Not initialized");
    }
}
