/*
 * Exercises AppMeasurementImpl start-up and the calls that reach it, under Robolectric. Each start
 * writes the given manifest meta-data into the package info, builds a new AppMeasurementImpl and
 * drains its worker looper, so start-up work is done before any assertion. stored() opens the same
 * shared preferences the app uses, which lets a test seed state for the next start. Work posted by
 * the host service or the consent manager takes effect only after the worker is idled. onWorker
 * runs a block on the worker and rethrows any failure wrapped in ExecutionException.
 */
package measurement

import android.app.Application
import android.os.Looper
import android.os.Bundle
import app.runner.DispatchRunnable
import com.google.android.gms.internal.measurement.zzcy
import com.google.android.gms.internal.measurement.zzdb
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService
import futures.InterceptorCallback
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import receivers.MeasurementReceiver

@RunWith(RobolectricTestRunner::class)
class MeasurementStartTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    private fun stored() = context.getSharedPreferences("com.google.android.gms.measurement.prefs", 0)

    private fun start(vararg meta: Pair<String, Any>): AppMeasurementImpl {
        val bundle = Bundle()
        // Only Boolean and String meta-data values are handled; any other type fails the String
        // cast.
        for ((key, value) in meta) if (value is Boolean) bundle.putBoolean(key, value) else bundle.putString(key, value as String)
        // This replaces the application's meta-data so that the AppMeasurementImpl built next
        // reads these values at start-up.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData = bundle
        return AppMeasurementImpl(context, null).also { idle(it) }
    }

    private fun idle(app: AppMeasurementImpl) = shadowOf(app.worker.looper).idle()

    /**
     * The FutureTask captures the block's result or exception; get after idling returns the result
     * or throws ExecutionException with the original cause.
     */
    private fun <T> onWorker(app: AppMeasurementImpl, block: () -> T): T =
        FutureTask(block).also { app.worker.post(it); idle(app) }.get()

    private fun logged(text: String) = ShadowLog.getLogsForTag("FA").any { it.msg.contains(text) }

    @Test
    fun startUpSetsUpOnceAndPersistsFirstOpen() {
        val app = start()
        assertTrue(logged("App measurement initialized, version: 119002"))
        assertTrue(!logged("Not all components initialized"))
        assertTrue(app.prefs.setupDone.current())
        // The first-open time is persisted as the start time of this first run.
        assertEquals(app.startTime, app.prefs.firstOpenTime.read())
        assertTrue(shadowOf(context).registeredReceivers.any { it.broadcastReceiver is MeasurementReceiver })
        assertNotNull(app.consentManager.triggerTask)
        assertNotNull(app.consentManager.tcfListener)
        app.prefs.defaultPreferences().edit().putString("IABTCF_TCString", "tc").commit()
        // Advancing the worker clock by a second lets the registered TCF listener pick up the new
        // IABTCF_TCString into the consent string.
        shadowOf(app.worker.looper).idleFor(Duration.ofSeconds(1))
        assertEquals("tc", app.prefs.consentString.value())
        // Kind 15 with an EventRequest repeats the initialization that start already did, so it
        // throws.
        val e = assertThrows(ExecutionException::class.java) { onWorker(app) { DispatchRunnable(15, app, EventRequest(null, 0)).run() } }
        assertEquals("Can't initialize twice", e.cause!!.message)
    }

    @Test
    fun startUpAppliesConsentDefaultsAndAppIdChanges() {
        // Meta-data defaults are written into the stored consent settings, and with TCF data
        // disabled no TCF listener is registered.
        var app = start("google_analytics_default_allow_ad_storage" to false, "google_analytics_tcf_data_enabled" to false)
        assertEquals("-10;0---", app.prefs.consentSettings().serialized)
        assertNull(app.consentManager.tcfListener)
        stored().edit().putString("consent_settings", "30;11--").putString("gmp_app_id", "new").commit()
        assertEquals("-10;----", start("google_app_id" to "new").prefs.consentSettings().serialized)
        // Starting with a different google_app_id keeps measurement_enabled, drops unrelated keys
        // such as x, writes a new first-open time and yields a different app instance id.
        stored().edit().putBoolean("measurement_enabled", false).putString("app_instance_id", "id").putString("x", "y").commit()
        app = start("google_app_id" to "newer")
        assertTrue(logged("Rechecking which service to use due to a GMP App Id change"))
        assertEquals(false, app.prefs.measurementEnabled())
        assertTrue(!stored().contains("x"))
        assertEquals(app.startTime, app.prefs.firstOpenTime.read())
        assertNotEquals("id", app.prefs.appInstanceId.value())
        stored().edit().putString("consent_settings", "-10;-0--").commit()
        // Under the consent settings just seeded, a start with the same app id leaves no app
        // instance id.
        app = start("google_app_id" to "newer")
        assertNull(app.prefs.appInstanceId.value())
    }

    @Test
    fun sessionFlagFiresOnceOnTheWorker() {
        val app = start()
        var fired = 0
        val flag = SessionFlag(ScheduledTask(app), 10) { fired++ }
        flag.restart()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        idle(app)
        // After the 10 ms delayed restart and a direct kind 13 run on the worker, the callback has
        // fired exactly once in total.
        onWorker(app) { DispatchRunnable(13, flag, ScheduledTask(app)).run() }
        assertEquals(1, fired)
    }

    @Test
    fun hostCallsReachTheMeasurementApp() {
        val app = start()
        // The service is wired to the already started app directly, so the same instance answers
        // every call.
        val service = AppMeasurementDynamiteService().apply { a = app }
        app.consentManager.appInstanceId.set("iid")
        val answers = mutableListOf<String?>()
        // This posts kind 14 to the worker, so the answer arrives only after idling.
        service.getAppInstanceId(zzdb { answers += it })
        idle(app)
        assertEquals(listOf<String?>("iid"), answers)
        val first = InterceptorCallback(app, null)
        // Setting the same interceptor twice is accepted, a different one throws, and null clears
        // it.
        onWorker(app) { DispatchRunnable(22, service, first).run(); DispatchRunnable(22, service, first).run() }
        val e = assertThrows(ExecutionException::class.java) { onWorker(app) { DispatchRunnable(22, service, InterceptorCallback(app, null)).run() } }
        assertEquals("EventInterceptor already set.", e.cause!!.message)
        service.setEventInterceptor(null)
        idle(app)
        assertNull(app.consentManager.interceptor)
    }

    @Test
    fun consentAndSessionCallsAreAppliedOnTheWorker() {
        val app = start()
        val manager = app.consentManager
        // Setting the first current id logs nothing, and changing it afterwards logs the new id.
        manager.setCurrentId("a")
        idle(app)
        assertTrue(!logged("Current id changed"))
        manager.setCurrentId("b")
        idle(app)
        assertTrue(logged("Current id changed: b"))
        manager.setMeasurementEnabled(false)
        idle(app)
        assertEquals(false, app.isMeasurementEnabled())
        val ids = mutableListOf<Long?>()
        val receiver = zzcy { ids += it?.getLong("r") }
        // Session id 42 with a fresh timestamp is returned. With timestamp 1 the result is null,
        // and it is also null with a fresh timestamp once the consent settings are overwritten.
        app.prefs.sessionId.write(42)
        app.prefs.sessionTimestamp.write(System.currentTimeMillis())
        manager.getSessionId(receiver)
        idle(app)
        app.prefs.sessionTimestamp.write(1)
        manager.getSessionId(receiver)
        idle(app)
        app.prefs.sessionTimestamp.write(System.currentTimeMillis())
        stored().edit().putString("consent_settings", "0;-0--").commit()
        manager.getSessionId(receiver)
        idle(app)
        assertEquals(listOf(42L, null, null), ids)
        manager.updatePolicy(ConsentPolicy(true, 0, null, null), false)
        idle(app)
        idle(app)
        assertEquals("0;---1", app.prefs.dmaPolicy().serialized)
        // Applying the policy also makes app metadata for this package available through the
        // UploadController.
        assertNotNull(UploadController.getInstance(app).appMetadata(context.packageName))
        // A policy from a lower-precedence source is logged and ignored, so the stored DMA policy
        // keeps its previous value.
        manager.updatePolicy(ConsentPolicy(false, 30, null, null), false)
        idle(app)
        assertTrue(logged("Lower precedence consent source ignored"))
        assertEquals("0;---1", app.prefs.dmaPolicy().serialized)
    }
}
