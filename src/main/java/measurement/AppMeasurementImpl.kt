/*
 * Roots the measurement app. It builds its eagerly created components, initializes the consent and
 * session managers, and posts start-up as DispatchRunnable kind 15 with an EventRequest of the
 * launch params and startTime. The lateinit components (events, session, registry, screens and
 * adIdManager) are not set in this constructor, and reading one before it is set throws.
 * getInstance keeps one process-wide instance on the application context. The ensure checks tell a
 * missing component apart from one whose own set-up (initialized) or take-in by the app (active)
 * has not happened.
 */
package measurement

import android.content.Context
import app.runner.DispatchRunnable
import base.Component
import com.google.android.gms.internal.measurement.zzdh
import java.util.concurrent.atomic.AtomicInteger
import wrappers.ScionChecker

/** The measurement app: its components, and the start-up that runs on its worker. */
class AppMeasurementImpl(@JvmField val context: Context, params: zzdh?) {
    @JvmField val worker = MeasurementWorker()
    @JvmField val config = MeasurementConfig(context)
    @JvmField val logger = AppMeasurementLogger()
    @JvmField val utils = MeasurementUtils(this)
    @JvmField val prefs = MeasurementPrefs(this)
    @JvmField val consentManager = ConsentManager(this)
    @JvmField val sessionManager = SessionManager(this)
    lateinit var events: AppMeasurementEvents
    lateinit var session: AppMeasurementSession
    lateinit var registry: AppMeasurementRegistry
    lateinit var screens: ScreenManager
    lateinit var adIdManager: AdIdManager
    /** Components with a set-up step of their own: utils, prefs, session and the ad id manager. */
    @JvmField val expectedComponents = 4
    @JvmField val initializedComponents = AtomicInteger()
    @JvmField var started = false
    /**
     * FirstOpenTracker treats this open as the first when the stored first_open_time equals this
     * value.
     */
    @JvmField val startTime = System.currentTimeMillis()
    @JvmField var appIdOverride: String? = null

    init {
        consentManager.initialize()
        sessionManager.initialize()
        // Posting makes the rest of start-up run on the worker thread rather than the caller's.
        worker.post(DispatchRunnable(15, this, EventRequest(params, startTime)))
    }

    fun currentSession(): AppMeasurementSession = session

    fun screenManager(): ScreenManager = screens

    fun storage(): AppMeasurementEvents = events

    /**
     * With no stored choice, measurement counts as enabled: null from prefs becomes true.
     */
    fun isMeasurementEnabled() = prefs.measurementEnabled() ?: true

    /** Whether uploading is possible: both network permissions, and the receiver and service where needed. */
    fun isActive() = utils.hasPermission("android.permission.INTERNET") &&
        utils.hasPermission("android.permission.ACCESS_NETWORK_STATE") &&
        (ScionChecker.of(context).isInstantApp() || config.isServiceProcess() ||
            (MeasurementHelper.isReceiverEnabled(context) && MeasurementHelper.isServiceEnabled(context)))

    companion object {
        private var instance: AppMeasurementImpl? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, params: zzdh?): AppMeasurementImpl =
            instance ?: AppMeasurementImpl(context.applicationContext, params).also { instance = it }

        @JvmStatic
        fun ensureReady(component: Any?) {
            if (component == null) throw IllegalStateException("Component not created")
        }

        @JvmStatic
        fun ensureCreated(component: Any?) = ensureReady(component)

        @JvmStatic
        fun ensureInitialized(component: Component?) {
            ensureReady(component)
            // initialized marks the component's own set-up step; ensureActive below checks active
            // instead, which Component.initialize() sets.
            if (!component!!.initialized) throw IllegalStateException("Component not initialized: " + component.javaClass)
        }

        @JvmStatic
        fun ensureActive(component: Component?) {
            ensureReady(component)
            if (!component!!.active) throw IllegalStateException("Component not initialized: " + component.javaClass)
        }
    }
}
