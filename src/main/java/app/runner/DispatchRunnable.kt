/*
 * Runs one of many small jobs, chosen by the integer `taskKind`, with `firstArg` and `secondArg`
 * cast to whatever types that kind needs. The jobs include finishing an overflow-popup open,
 * flushing a batch queue and delivering a loader result. Others report timed-out billing calls,
 * cancel slow futures, start up the measurement and upload subsystems, and update consent or
 * session data. The rest send screen or DMA updates to a service and handle the finished future of
 * an asynchronous trigger-URI registration. The caller must pair each kind with arguments of the
 * matching types, or the casts in `run` throw ClassCastException. Kind 13 can repost the same
 * instance and kind 25 wraps it in a scheduled callback, so one instance may run more than once.
 * Any kind without its own case, 29 included, falls to the default branch, which treats
 * `secondArg` as a completed Future.
 */
package app.runner

import android.app.job.JobParameters
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.google.android.gms.internal.measurement.zzcy
import com.google.android.gms.internal.measurement.zzdb
import com.google.android.gms.internal.measurement.zzdh
import com.google.android.gms.internal.measurement.zzih
import com.google.android.gms.internal.measurement.zzqr
import com.google.android.gms.internal.play_billing.zzco
import com.google.android.gms.internal.play_billing.zze
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService

import java.util.EnumMap
import java.util.Random
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import base.BatchQueue
import base.Component
import billing.BillingConstants
import billing.BillingManager
import billing.BillingResult
import callbacks.BillingCallback
import checks.Guards
import compat.ContextRegistrar
import concurrent.FutureUtils
import connection.ConfigHolder
import futures.InterceptorCallback
import jobs.UploadJob
import loader.LoadJob
import loaderdata.LoaderEntry
import measurement.AdIdManager
import measurement.AppMeasurementEvents
import measurement.AppMeasurementImpl
import measurement.AppMeasurementLogger
import measurement.AppMeasurementRegistry
import measurement.AppMeasurementSession
import measurement.ConsentManager
import measurement.ConsentPolicy
import measurement.ConsentSettings
import measurement.ConsentStatus
import measurement.ConsentType
import measurement.DelayedTask
import measurement.EventRequest
import measurement.FirstOpenTracker
import measurement.MeasurementFlags
import measurement.MeasurementHelper
import measurement.PrefListener
import measurement.QueuedEvent
import measurement.RemoteConfigState
import measurement.ScheduledTask
import measurement.ScreenEvent
import measurement.ScreenManager
import measurement.ServiceCommand
import measurement.ServiceConnectionHolder
import measurement.SessionFlag
import measurement.TriggerUri
import measurement.UploadAction
import measurement.UploadBridge
import measurement.UploadController
import measurement.UploadCounter
import measurement.UploadJobService
import measurement.UploadLifecycle
import measurement.UploadReceiver
import measurement.UploadReceiverFactory
import measurement.UploadScheduler
import measurement.UploadStarter
import measurement.UploadWorker
import platform.PlatformCheck
import queries.ListResultCallback
import receivers.MeasurementReceiver
import taskexec.MainThreadPoster
import tasks.ScheduledCallback
import wrappers.ScionChecker

/**
 * Runs a task selected by [taskKind]; the two arguments are its inputs.
 */
class DispatchRunnable(
    @JvmField val taskKind: Int,
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?
) : Runnable {

    /**
     * Takes the same three values in reverse order and forwards them to the primary constructor.
     * For example, DispatchRunnable(b, a, 5) builds the same task as DispatchRunnable(5, a, b).
     */
    constructor(secondArg: Any?, firstArg: Any?, taskKind: Int) : this(taskKind, firstArg, secondArg)

    /**
     * Builds a kind-27 task with the runnable as `firstArg` and the controller as `secondArg`.
     * When run, that task queues the runnable on the controller's pending list.
     */
    constructor(controller: UploadController, runnable: Runnable) : this(27, runnable, controller)

    /**
     * Only kind 29 gets a custom string: it appends the InterceptorCallback held in `firstArg` to
     * the helper's entry list, so the printed form includes that callback. Every other kind keeps
     * the default Object string.
     */
    override fun toString(): String {
        return if (taskKind == 29) {
            val helper = ToStringHelper.of(this)
            val logic = firstArg as InterceptorCallback
            val entry = ToStringEntry()
            // Links the new entry after the current tail and then advances the tail. Reversing
            // these two steps would drop the entry from the chain.
            helper.tail.next = entry
            helper.tail = entry
            entry.value = logic
            helper.toString()
        } else super.toString()
    }

    /**
     * Picks the branch by `taskKind`. Each branch casts the two stored arguments itself and keeps
     * no state between runs, apart from what it writes into the objects it was given.
     */
    override fun run() {
        when (taskKind) {
            // Kind 0 finishes a pending overflow-menu open: `firstArg` is the presenter and
            // `secondArg` is the popup to show.
            0 -> {
                val presenter = firstArg as OverflowPresenter
                val menu = presenter.menu
                if (menu != null) {
                    // The menu callback is told about the mode change before any attempt to show
                    // the popup.
                    val callback = menu.callback
                    callback?.onModeChange()
                }
                val menuView: View? = presenter.menuView
                // The popup is considered only while the menu view is attached to a window, which
                // means its window token is non-null. A detached view leaves the presenter's popup
                // unchanged.
                if (menuView != null && menuView.windowToken != null) {
                    val popup = secondArg as OverflowPopup
                    val shown: Boolean
                    // The code works out `shown` in three cases. A popup that is already showing
                    // counts as shown. A popup with no anchor stays hidden and gives false. Any
                    // other popup is shown at offset (0, 0) and gives true.
                    if (!popup.isShowing()) {
                        if (popup.anchor == null) {
                            shown = false
                        } else {
                            popup.showAt(0, 0, false, false)
                            shown = true
                        }
                    } else {
                        shown = true
                    }
                    if (shown) {
                        presenter.overflowPopup = popup
                    }
                }
                // The pending open is cleared on every path, so a request whose view was detached,
                // or whose popup had no anchor, is dropped rather than retried.
                presenter.pendingOpen = null
            }
            // Kind 1 flushes the batch queue only when it holds items, so running it on an empty
            // queue has no effect.
            1 -> {
                val queue = secondArg as BatchQueue
                if (!queue.items.isEmpty()) {
                    queue.flush()
                }
            }
            // Kind 2 delivers the result of a LoadJob (`firstArg`) to its owning loader, with
            // `secondArg` as the loaded data.
            2 -> {
                val loadController = firstArg as LoadJob
                val data = secondArg
                // A cancelled job never delivers data. If it is still the loader's cancelling
                // task, that slot is cleared and the loader runs whatever it has pending next.
                if (loadController.cancelled.get()) {
                    val loader = loadController.owner
                    if (loader.cancellingTask === loadController) {
                        // The uptime reading is not stored. The call has no effect on the flow.
                        SystemClock.uptimeMillis()
                        loader.cancellingTask = null
                        loader.runPending()
                    }
                } else {
                    val loader = loadController.owner
                    // A job that is no longer the loader's current task is handled like a
                    // cancelled one: it only frees the cancelling slot, and only if it holds that
                    // slot.
                    if (loader.currentTask !== loadController) {
                        if (loader.cancellingTask === loadController) {
                            SystemClock.uptimeMillis()
                            loader.cancellingTask = null
                            loader.runPending()
                        }
                    } else if (!loader.abandoned) {
                        SystemClock.uptimeMillis()
                        loader.currentTask = null
                        val loadCallbacks = loader.completeListener
                        if (loadCallbacks != null) {
                            val entry = loadCallbacks as LoaderEntry
                            // On the main thread the data is set directly. From any other thread
                            // it is stored under the entry's lock and handed to the main thread
                            // through a post.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                entry.setData(data)
                            } else {
                                var needsDispatch = false
                                synchronized(entry.dataLock) {
                                    // `needsDispatch` is true only when `pendingData` still held
                                    // NOT_SET, meaning no post is waiting yet. A second background
                                    // result that arrives before that post runs just replaces the
                                    // stored value and posts nothing more.
                                    needsDispatch = entry.pendingData === LoaderEntry.NOT_SET
                                    entry.pendingData = data
                                }
                                if (needsDispatch) {
                                    MainThreadPoster.getInstance().post(entry.postValueRunnable)
                                }
                            }
                        }
                    }
                }
                // Status 3 is written on every path, whether the result was delivered, dropped for
                // cancellation, or dropped because the loader was abandoned.
                loadController.status = 3
            }
            // Kinds 3, 6, 7, 10 and 11 share one timeout pattern. They log a failure with first
            // code 24 and a second code specific to the kind (9, 11, 7, 3 or 13), then answer the
            // caller's callback with TIMED_OUT. Here the callback also receives the value returned
            // by `zzco.zzl()`.
            3 -> {
                val listener = firstArg as BillingCallback
                val billingClient = secondArg as BillingManager
                billingClient.logFailure(24, 9, BillingConstants.TIMED_OUT)
                listener.onListResult(BillingConstants.TIMED_OUT, zzco.zzl())
            }
            // Kinds 4, 9 and 12 hand the timeout to a BillingManager report method instead. Each
            // passes the listener, TIMED_OUT, code 24 and a null final argument.
            4 -> {
                val listener = firstArg as BillingCallback
                val client = secondArg as BillingManager
                client.reportFailure(listener, BillingConstants.TIMED_OUT, 24, null)
            }
            // Kind 5 acts as a watchdog for the future in `secondArg`. If the future is neither
            // done nor cancelled, it is cancelled, a message is logged and the optional runnable
            // in `firstArg` runs. A future that has already finished is left alone, and the
            // runnable does not run.
            5 -> {
                val delayedRunnable = firstArg as Runnable?
                val task = secondArg as Future<*>
                if (!task.isDone && !task.isCancelled) {
                    // Passing true lets the cancel interrupt the thread that is running the task.
                    task.cancel(true)
                    zze.zzl("BillingClient", "Async task is taking too long, cancel it!")
                    delayedRunnable?.run()
                }
            }
            6 -> {
                val callback = firstArg as BillingCallback
                val input = secondArg as BillingManager
                input.logFailure(24, 11, BillingConstants.TIMED_OUT)
                callback.onItemResult(BillingConstants.TIMED_OUT, null)
            }
            7 -> {
                val callback = firstArg as ListResultCallback
                val manager = secondArg as BillingManager
                manager.logFailure(24, 7, BillingConstants.TIMED_OUT)
                // The list callback receives TIMED_OUT together with a new empty list rather than
                // null.
                callback.onResults(BillingConstants.TIMED_OUT, ArrayList())
            }
            // Kind 8 passes the result to the broadcast listener with a null second argument. When
            // no listener is set, the result is only logged and then discarded.
            8 -> {
                val result = firstArg as BillingResult?
                val listener = (secondArg as BillingManager).broadcasts.listener
                if (listener != null) {
                    listener.onUpdate(result, null)
                } else {
                    zze.zzl("BillingClient", "No valid listener is set in BroadcastManager")
                }
            }
            9 -> {
                val listener = firstArg as BillingCallback
                val client = secondArg as BillingManager
                client.reportLookupFailure(listener, BillingConstants.TIMED_OUT, 24, null)
            }
            10 -> {
                val consumer = firstArg as BillingCallback
                val client = secondArg as BillingManager
                client.logFailure(24, 3, BillingConstants.TIMED_OUT)
                consumer.onResult(BillingConstants.TIMED_OUT)
            }
            11 -> {
                val listener = firstArg as BillingCallback
                (secondArg as BillingManager).logFailure(
                    24, 13, BillingConstants.TIMED_OUT
                )
                listener.onCompleted(BillingConstants.TIMED_OUT)
            }
            12 -> {
                val listener = firstArg as BillingCallback
                (secondArg as BillingManager).reportTaskFailure(listener, BillingConstants.TIMED_OUT, 24, null)
            }
            // Kind 13 first verifies the scheduler state. When it runs on the main thread, it
            // posts this same runnable to `scheduler.thread()` and does nothing else, so the flag
            // work only happens in a run off the main thread.
            13 -> {
                val scheduler = secondArg as ScheduledTask
                scheduler.verifyState()
                if (PlatformCheck.isMainThread()) {
                    scheduler.thread().post(this)
                } else {
                    val flag = firstArg as SessionFlag
                    // The flag fires only if it was actually scheduled. For example, with
                    // `scheduledAt` = 1200 the field is reset to 0 and `fire()` runs once. Running
                    // the task again sees 0 and fires nothing.
                    val changed = flag.scheduledAt != 0L
                    flag.scheduledAt = 0L
                    if (changed) flag.fire()
                }
            }
            // Kind 14 passes `secondArg` as the service and `firstArg` as the second value to a
            // static method on AppMeasurementDynamiteService.
            14 -> {
                AppMeasurementDynamiteService.`$r8$lambda$W3cgi1t5N0SU6fYxM9Fsh5qQfPc`(
                    secondArg as AppMeasurementDynamiteService?,
                    firstArg as zzdb?
                )
            }
            // Kind 15 is the one-time startup of AppMeasurementImpl on its worker thread. It
            // creates and attaches the events, session, registry, screen and ad-id components, and
            // initializes utils, prefs, session and ad-id once each. It then sets up receivers,
            // consent defaults, the TCF listener, the first-open time, app-id change handling and
            // the trigger-URI fetch. It finishes by setting `setupDone`.
            15 -> {
                val impl = firstArg as AppMeasurementImpl
                val request = secondArg as EventRequest
                val worker = impl.worker
                AppMeasurementImpl.ensureReady(worker)
                worker.assertOnWorker()
                val config = impl.config
                val analytics = AppMeasurementEvents(impl)
                analytics.attach()
                impl.events = analytics
                val launchParams: zzdh? = request.launchParams
                // Without launch parameters, the session starts with a launch timestamp of 0.
                val timestamp = launchParams?.zza ?: 0L
                val metrics = AppMeasurementSession(impl, request.sessionStart, timestamp)
                metrics.initialize()
                impl.session = metrics
                val manager = AppMeasurementRegistry(impl)
                manager.initialize()
                impl.registry = manager
                val screens = ScreenManager(impl)
                screens.initialize()
                impl.screens = screens
                val utils = impl.utils
                // Each component carries its own `initialized` flag, so running kind 15 again on
                // the same impl throws "Can't initialize twice" at this first check, before
                // anything else is redone.
                if (utils.initialized) {
                    throw IllegalStateException("Can't initialize twice")
                }
                utils.prepareUtils()
                // Every completed component initialization increments the app's shared
                // `initializedComponents` counter. That counter is later compared with
                // `expectedComponents`.
                utils.app.initializedComponents.incrementAndGet()
                utils.initialized = true
                val prefs = impl.prefs
                if (prefs.initialized) {
                    throw IllegalStateException("Can't initialize twice")
                }
                prefs.openPreferences()
                prefs.app.initializedComponents.incrementAndGet()
                prefs.initialized = true
                val session = impl.session
                if (session.initialized) {
                    throw IllegalStateException("Can't initialize twice")
                }
                session.loadAppInfo()
                session.app.initializedComponents.incrementAndGet()
                session.initialized = true
                val adIdManager = AdIdManager(impl)
                adIdManager.initialize()
                impl.adIdManager = adIdManager
                if (adIdManager.initialized) {
                    throw IllegalStateException("Can't initialize twice")
                }
                adIdManager.loadEligibility()
                adIdManager.app.initializedComponents.incrementAndGet()
                adIdManager.initialized = true
                val logger = impl.logger
                AppMeasurementImpl.ensureReady(logger)
                config.measurementVersion()
                val messages = logger.info
                messages.logValue(119002L, "App measurement initialized, version")
                AppMeasurementImpl.ensureReady(logger)
                messages.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE")
                val appId = metrics.appId()
                // The fast-debug hint is logged only when no app-id override is set. `isDebug`
                // decides which of the two command lines is shown.
                if (TextUtils.isEmpty(impl.appIdOverride)) {
                    val isDebug = utils.isFastDebugApp(appId, config.debugApp)
                    AppMeasurementImpl.ensureReady(logger)
                    messages.log(
                        if (isDebug) "Faster debug mode event logging enabled. To " +
                                "disable, run:\n  adb shell setprop " +
                                "debug.firebase.analytics.app .none."
                        else "To enable faster debug mode event logging run:\n  "
                                + "adb shell setprop debug.firebase.analytics.app ".plus(appId)
                    )
                }
                AppMeasurementImpl.ensureReady(logger)
                logger.debug.log("Debug-level message logging enabled")
                val expected = impl.expectedComponents
                val counter = impl.initializedComponents
                // A component count that differs from the expected count is only logged as an
                // error, and startup continues.
                if (expected != counter.get()) {
                    AppMeasurementImpl.ensureReady(logger)
                    logger.error.logValues(
                        "Not all components initialized", expected, counter.get()
                    )
                }
                impl.started = true
                val worker2 = impl.worker
                AppMeasurementImpl.ensureReady(worker2)
                worker2.assertOnWorker()
                val uploadsFlag = MeasurementFlags.CLIENT_UPLOADS
                var isLocalFlagEnabled = false
                // Client-side uploads count as enabled only when the CLIENT_UPLOADS flag is on and
                // the ad-id manager reports CLIENT_UPLOAD_ELIGIBLE. With the flag off, the manager
                // is never asked.
                if (config.isEnabled(null, uploadsFlag)) {
                    AppMeasurementImpl.ensureCreated(impl.adIdManager)
                    isLocalFlagEnabled =
                        (impl.adIdManager.uploadState() == zzih.CLIENT_UPLOAD_ELIGIBLE)
                }
                zzqr.zzb()
                val triggerUrisEnabled = config.isEnabled(null, MeasurementFlags.TRIGGER_URIS)
                var triggersSupported = false
                // Trigger URIs are supported only when their flag is on and utils confirms
                // support. Either condition being false leaves `triggersSupported` false.
                if (triggerUrisEnabled) {
                    AppMeasurementImpl.ensureInitialized(utils)
                    triggersSupported = utils.supportsTriggerUris()
                }
                // The receiver is needed for trigger URIs or for client-side uploads.
                if (triggersSupported || isLocalFlagEnabled) {
                    AppMeasurementImpl.ensureInitialized(utils)
                    utils.assertOnWorker()
                    val filter = IntentFilter()
                    // The TRIGGERS_AVAILABLE action is always registered, even when the receiver
                    // exists only for client uploads. BATCHES_AVAILABLE is added only when the
                    // client-uploads flag is on.
                    filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")
                    val app = utils.app
                    if (app.config.isEnabled(null, uploadsFlag)) {
                        filter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE")
                    }
                    val receiver = MeasurementReceiver(utils.app)
                    // The receiver is registered on the app context, with
                    // `Context.RECEIVER_EXPORTED` passed through ContextRegistrar.
                    ContextRegistrar.registerReceiver(
                        app.context, receiver, filter, Context.RECEIVER_EXPORTED
                    )
                    val appLogger = app.logger
                    AppMeasurementImpl.ensureReady(appLogger)
                    appLogger.debug.log("Registered app receiver")
                    if (isLocalFlagEnabled) {
                        AppMeasurementImpl.ensureCreated(impl.adIdManager)
                        // An upload is scheduled only on the client-upload path, using the
                        // CLIENT_UPLOAD_DELAY flag value cast to Long?.
                        impl.adIdManager.scheduleUpload(MeasurementFlags.CLIENT_UPLOAD_DELAY.get(null) as Long?)
                    }
                }
                val prefs3 = impl.prefs
                AppMeasurementImpl.ensureInitialized(prefs3)
                // `consent` begins as the stored settings. The code below may replace it with
                // manifest defaults or launch-bundle settings before it is applied.
                var consent = prefs3.consentSettings()
                // The manifest defaults for ad storage and analytics storage are read here. Each
                // is checked against UNINITIALIZED below to decide whether manifest settings are
                // used at all.
                val storage = config.consentDefault(
                    "google_analytics_default_allow_ad_storage", false
                )
                val stats = config.consentDefault(
                    "google_analytics_default_allow_analytics_storage",
                    false
                )
                val uninitialized = ConsentStatus.UNINITIALIZED
                val analyticsType = ConsentType.ANALYTICS_STORAGE
                val consentManager = impl.consentManager
                // `cachedStorage` depends on the manifest values. If either manifest value is set
                // and prefs accept source -10, it becomes settings built from both values at
                // source -10. Otherwise, with a GMP app id and a stored source of 0, 10, 30 or 40,
                // consent is reset to an empty source -10 setting and the result is null. Failing
                // that, the result is null under GMP_ID_ONLY, with a GMP app id, or without launch
                // params. In the remaining case it is the launch bundle's settings at source 30,
                // if prefs accept 30 and the settings are defined.
                val cachedStorage: ConsentSettings? = if ((
                            storage === uninitialized && stats === uninitialized
                                    ) ||
                    !prefs3.acceptsSource(-10)
                ) {
                    var consentReset = false
                    if (!TextUtils.isEmpty(
                            impl.currentSession().gmpAppId()
                        )
                    ) {
                        val cachedStatus = consent.source
                        if (cachedStatus == 0 || cachedStatus == 30 || cachedStatus == 10 || cachedStatus == 30 || cachedStatus == 30 || cachedStatus == 40) {
                            AppMeasurementImpl.ensureActive(consentManager)
                            consentManager.updateConsent(ConsentSettings(-10), false)
                            consentReset = true
                        }
                    }
                    if (consentReset) {
                        null
                    } else if (config.isEnabled(null, MeasurementFlags.GMP_ID_ONLY) || !TextUtils.isEmpty(
                            impl.currentSession().gmpAppId()
                        ) || launchParams == null
                    ) {
                        null
                    } else {
                        val consentBundle: Bundle? = launchParams.zzg
                        if (consentBundle != null && prefs3.acceptsSource(30)) {
                            val fromLaunch: ConsentSettings =
                                ConsentSettings.fromBundle(30, consentBundle)
                            if (fromLaunch.isDefined()) {
                                fromLaunch
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                } else {
                    // The map keeps UNINITIALIZED for whichever of the two manifest values was
                    // unset. For example, a set ad-storage value with an unset analytics value
                    // gives {AD_STORAGE: that value, ANALYTICS_STORAGE: UNINITIALIZED} at source
                    // -10.
                    val st: EnumMap<ConsentType, ConsentStatus> =
                        EnumMap<ConsentType, ConsentStatus>(ConsentType::class.java)
                    st.put(ConsentType.AD_STORAGE, storage)
                    st.put(analyticsType, stats)
                    ConsentSettings(st, -10)
                }
                // A non-null choice is persisted through `updateConsent(..., true)` and replaces
                // `consent`. Otherwise the stored settings are what `applyConsent` receives.
                if (cachedStorage != null) {
                    AppMeasurementImpl.ensureActive(consentManager)
                    consentManager.updateConsent(cachedStorage, true)
                    consent = cachedStorage
                }
                AppMeasurementImpl.ensureActive(consentManager)
                consentManager.applyConsent(consent)
                // The source of the stored DMA policy decides below whether a new policy from
                // source -10 or 30 may override it.
                val dmaSource = prefs3.dmaPolicy().source
                val personalization = config.consentDefault(
                    "google_analytics_default_allow_ad_personalization_signals",
                    true
                )
                // The ad-personalization manifest default is only logged here. It does not change
                // any setting in this step.
                if (personalization !== uninitialized) {
                    AppMeasurementImpl.ensureReady(logger)
                    logger.verbose.logValue(
                        personalization, "Default ad personalization consent from Manifest"
                    )
                }
                val userData = config.consentDefault(
                    "google_analytics_default_allow_ad_user_data",
                    true
                )
                // There are three outcomes. If the user-data manifest default is set and source
                // -10 takes precedence over the stored DMA source, a policy with that single value
                // is stored. Else, if there is no GMP app id or the DMA source is neither 0 nor
                // 30, the launch bundle is consulted. In every other case an empty source -10
                // policy is stored.
                if (userData !== uninitialized && ConsentSettings.precedes(-10, dmaSource)) {
                    AppMeasurementImpl.ensureActive(consentManager)
                    val st: EnumMap<ConsentType, ConsentStatus> =
                        EnumMap<ConsentType, ConsentStatus>(ConsentType::class.java)
                    st.put(ConsentType.AD_USER_DATA, userData)
                    val cachedUserDataConsent = ConsentPolicy(st, -10, null, null)
                    consentManager.updatePolicy(cachedUserDataConsent, true)
                } else if (TextUtils.isEmpty(impl.currentSession().gmpAppId()) || (dmaSource != 0 && dmaSource != 30)) {
                    if (TextUtils.isEmpty(
                            impl.currentSession().gmpAppId()
                        ) && launchParams != null
                    ) {
                        val consentBundle: Bundle? = launchParams.zzg
                        // The launch bundle's policy is stored at source 30, but only when source
                        // 30 takes precedence over the stored source and the policy is defined.
                        if (consentBundle != null && ConsentSettings.precedes(30, dmaSource)) {
                            val policy: ConsentPolicy =
                                ConsentPolicy.fromBundle(30, consentBundle)
                            if (policy.isDefined()) {
                                AppMeasurementImpl.ensureActive(consentManager)
                                consentManager.updatePolicy(policy, true)
                            }
                        }
                    }
                    if (TextUtils.isEmpty(
                            impl.currentSession().gmpAppId()
                        ) && launchParams != null
                    ) {
                        val consentBundle: Bundle? = launchParams.zzg
                        // The bundle's personalization value becomes the "allow_personalized_ads"
                        // user property only when no personalization preference is stored yet.
                        if (consentBundle != null && prefs3.personalizationPref.value() == null) {
                            val allowAdPersonalizationSignals =
                                ConsentPolicy.personalizationOf(consentBundle)
                            if (allowAdPersonalizationSignals != null) {
                                AppMeasurementImpl.ensureActive(consentManager)
                                consentManager.setUserProperty(
                                    launchParams.zze,
                                    "allow_personalized_ads",
                                    allowAdPersonalizationSignals.toString(),
                                    false
                                )
                            }
                        }
                    }
                } else {
                    // This branch is reached when a GMP app id exists and the stored DMA source is
                    // 0 or 30. It stores a policy with every field empty at source -10.
                    AppMeasurementImpl.ensureActive(consentManager)
                    val cachedAdPersonalizationConsent =
                        ConsentPolicy(null as Boolean?, -10, null as Boolean?, null as String?)
                    consentManager.updatePolicy(cachedAdPersonalizationConsent, true)
                }
                val tcfEnabled = config.readBoolean("google_analytics_tcf_data_enabled")
                // TCF data is enabled unless the config explicitly says false. A missing setting
                // (null) counts as enabled.
                if (tcfEnabled == null || tcfEnabled) {
                    AppMeasurementImpl.ensureReady(logger)
                    logger.debug.log("TCF client enabled.")
                    AppMeasurementImpl.ensureActive(consentManager)
                    consentManager.assertOnWorker()
                    val registry = consentManager.app
                    val registryLogger = registry.logger
                    AppMeasurementImpl.ensureReady(registryLogger)
                    registryLogger.debug.log("Register tcfPrefChangeListener.")
                    // The delayed task and the preference listener are created only once.
                    // Registration itself runs every time, always with the same listener object.
                    if (consentManager.tcfListener == null) {
                        consentManager.tcfTask = DelayedTask(consentManager, consentManager.app, 2)
                        consentManager.tcfListener = PrefListener(consentManager)
                    }
                    val registryPrefs = registry.prefs
                    AppMeasurementImpl.ensureInitialized(registryPrefs)
                    registryPrefs.defaultPreferences().registerOnSharedPreferenceChangeListener(consentManager.tcfListener)
                    AppMeasurementImpl.ensureActive(consentManager)
                    consentManager.refreshTcfData()
                }
                val firstOpenMs = prefs3.firstOpenTime
                val id = firstOpenMs.read()
                val firstOpens = impl.startTime
                // The first-open time is persisted only when none is stored (read gives 0).
                // `impl.startTime` is used as the value.
                if (id == 0L) {
                    AppMeasurementImpl.ensureReady(logger)
                    logger.verbose.logValue(firstOpens, "Persisting first open")
                    firstOpenMs.write(firstOpens)
                }
                AppMeasurementImpl.ensureActive(consentManager)
                val tracker: FirstOpenTracker = consentManager.firstOpen
                // The stored consent string is cleared only when the first-open tracker is both
                // pending and due.
                if (tracker.isPending() && tracker.isDue()) {
                    val trackerPrefs = tracker.app.prefs
                    AppMeasurementImpl.ensureInitialized(trackerPrefs)
                    trackerPrefs.consentString.update(null)
                }
                // When measurement is not active, the diagnostics below are logged only if
                // measurement is enabled. They end with the fixed "uploading is not possible"
                // error. When measurement is disabled, nothing is logged here.
                if (!impl.isActive()) {
                    if (impl.isMeasurementEnabled()) {
                        AppMeasurementImpl.ensureInitialized(utils)
                        if (!utils.hasPermission("android.permission.INTERNET")) {
                            AppMeasurementImpl.ensureReady(logger)
                            logger.error.log("App is missing INTERNET permission")
                        }
                        if (!utils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                            AppMeasurementImpl.ensureReady(logger)
                            logger.error.log("App is missing ACCESS_NETWORK_STATE permission")
                        }
                        val appContext: Context = impl.context
                        // Instant apps and the service process skip the checks for the receiver
                        // and service components.
                        if (!ScionChecker.of(appContext).isInstantApp() && !config.isServiceProcess()) {
                            if (!MeasurementHelper.isReceiverEnabled(appContext)) {
                                AppMeasurementImpl.ensureReady(logger)
                                logger.error.log("AppMeasurementReceiver not registered/enabled")
                            }
                            if (!MeasurementHelper.isServiceEnabled(appContext)) {
                                AppMeasurementImpl.ensureReady(logger)
                                logger.error.log("AppMeasurementService not registered/enabled")
                            }
                        }
                        AppMeasurementImpl.ensureReady(logger)
                        logger.error.log("Uploading is not possible. App measurement disabled")
                    }
                } else {
                    val empty = TextUtils.isEmpty(impl.currentSession().gmpAppId())
                    val appInstanceId = prefs3.appInstanceId
                    // Kotlin's && binds tighter than ||, so this reads as: a GMP app id exists, OR
                    // (GMP_ID_ONLY is off AND an AdMob id exists). For example, with no GMP id,
                    // the flag off and an AdMob id present, the block still runs.
                    if (!empty || !config.isEnabled(null, MeasurementFlags.GMP_ID_ONLY)
                        && !TextUtils.isEmpty(impl.currentSession().admobAppId())
                    ) {
                        val gmpOnlyFlag = MeasurementFlags.GMP_ID_ONLY
                        val gmpIdOnly = config.isEnabled(null, gmpOnlyFlag)
                        AppMeasurementImpl.ensureInitialized(utils)
                        val gmpAppId = impl.currentSession().gmpAppId()
                        val appIdChanged: Boolean
                        // Under GMP_ID_ONLY only the GMP ids are compared. A stored "a" against a
                        // current "b" counts as changed, and an empty id on either side counts as
                        // unchanged.
                        if (gmpIdOnly) {
                            prefs3.assertOnWorker()
                            val storedGmpAppId =
                                prefs3.sharedPreferences().getString("gmp_app_id", null)
                            appIdChanged = if (!TextUtils.isEmpty(gmpAppId) && !TextUtils.isEmpty(
                                    storedGmpAppId
                                )
                            ) {
                                Guards.notNull(gmpAppId)
                                !gmpAppId.equals(
                                    storedGmpAppId
                                )
                            } else {
                                false
                            }
                        } else {
                            prefs3.assertOnWorker()
                            val storedGmpAppId =
                                prefs3.sharedPreferences().getString("gmp_app_id", null)
                            val admobAppId = impl.currentSession().admobAppId()
                            prefs3.assertOnWorker()
                            // Without that flag, utils compares both id pairs, current and stored
                            // GMP ids and current and stored AdMob ids, to decide whether anything
                            // changed.
                            appIdChanged = utils.appIdsChanged(
                                gmpAppId,
                                storedGmpAppId, admobAppId, prefs3
                                    .sharedPreferences().getString("admob_app_id", null)
                            )
                        }
                        // On an id change the code wipes all shared preferences, resets storage,
                        // and restarts the screen service connection. It then rewrites the
                        // first-open time and clears the app instance id.
                        if (appIdChanged) {
                            AppMeasurementImpl.ensureReady(logger)
                            logger.info.log("Rechecking which service to use due to a GMP App Id change")
                            prefs3.assertOnWorker()
                            // The measurement-enabled setting is read before the wipe and written
                            // back afterwards, so it is the only stored preference kept across the
                            // clear.
                            val measurementEnabled = prefs3.measurementEnabled()
                            val prefsEditor = prefs3.sharedPreferences().edit()
                            prefsEditor.clear()
                            prefsEditor.apply()
                            if (measurementEnabled != null) {
                                prefs3.setMeasurementEnabled(measurementEnabled)
                            }
                            impl.storage().reset()
                            impl.screens.resetConnection()
                            impl.screens.startConnection()
                            // The first-open time has to be written again because `clear()`
                            // removed it along with everything else.
                            firstOpenMs.write(firstOpens)
                            appInstanceId.update(null)
                        }
                        // The current ids are stored for the next startup's comparison. Under
                        // GMP_ID_ONLY, the AdMob id is stored as null.
                        val newGmpAppId = impl.currentSession().gmpAppId()
                        prefs3.assertOnWorker()
                        val aidEditor = prefs3.sharedPreferences().edit()
                        aidEditor.putString("gmp_app_id", newGmpAppId)
                        aidEditor.apply()
                        val admob: String? = if (!config.isEnabled(null, gmpOnlyFlag)) {
                            impl.currentSession().admobAppId()
                        } else {
                            null
                        }
                        prefs3.assertOnWorker()
                        val admobEditor = prefs3.sharedPreferences().edit()
                        admobEditor.putString("admob_app_id", admob)
                        admobEditor.apply()
                    }
                    // Without analytics-storage consent, the stored app instance id is cleared
                    // before it is published to the consent manager.
                    if (!prefs3.consentSettings().allows(analyticsType)) {
                        appInstanceId.update(null)
                    }
                    AppMeasurementImpl.ensureActive(consentManager)
                    val instanceId = appInstanceId.value()
                    consentManager.appInstanceId.set(instanceId)
                    AppMeasurementImpl.ensureInitialized(utils)
                    // Loading the remote-config class serves as a presence check. If the class is
                    // missing, any stored rollouts value is cleared and a warning is logged. If it
                    // loads, nothing changes.
                    try {
                        val app = utils.app
                        app.context.classLoader.loadClass(
                            "com.google.firebase.remoteconfig.FirebaseRemoteConfig"
                        )
                    } catch (e: ClassNotFoundException) {
                        val remoteConfigState: RemoteConfigState = prefs3.rollouts
                        if (!TextUtils.isEmpty(remoteConfigState.value())) {
                            AppMeasurementImpl.ensureReady(logger)
                            logger.warning.log("Remote config removed with active feature rollouts")
                            remoteConfigState.update(null)
                        }
                    }
                    // This is the same id condition as the earlier app-id block, with the same &&
                    // over || precedence.
                    if (!TextUtils.isEmpty(impl.currentSession().gmpAppId()) || !config.isEnabled(null, MeasurementFlags.GMP_ID_ONLY)
                        && !TextUtils.isEmpty(impl.currentSession().admobAppId())
                    ) {
                        val isReadyForMeasurement = impl.isMeasurementEnabled()
                        val storedPrefs = prefs3.preferences
                        // The deferred-collection setting is written only when neither the
                        // preferences nor the config already hold one. Its value is the opposite
                        // of whether measurement is enabled.
                        if ((storedPrefs == null || !storedPrefs.contains("deferred_analytics_collection"))
                            && !config.hasDeferredSetting()
                        ) {
                            prefs3.setDeferredCollection(!isReadyForMeasurement)
                        }
                        if (isReadyForMeasurement) {
                            AppMeasurementImpl.ensureActive(consentManager)
                            consentManager.startCollection()
                        }
                        val sessionManager = impl.sessionManager
                        AppMeasurementImpl.ensureActive(sessionManager)
                        sessionManager.engagement.restart()
                        // A fresh AtomicReference is passed in, and its result is not read in this
                        // method.
                        impl.screenManager().requestAppInstanceId(AtomicReference())
                        impl.screenManager().applyConfig(prefs3.triggerConfig.current())
                    }
                }
                zzqr.zzb()
                if (config.isEnabled(null, MeasurementFlags.TRIGGER_URIS)) {
                    AppMeasurementImpl.ensureInitialized(utils)
                    if (utils.supportsTriggerUris()) {
                        // The trigger fetch waits until TRIGGER_BOOT_DELAY seconds after boot,
                        // plus 0 to 4999 ms of random jitter, with a 500 ms minimum. For example,
                        // a 90 s flag, 1200 ms of jitter and 60000 ms since boot give 90000 + 1200
                        // - 60000 = 31200 ms. Ten minutes after boot, the result falls back to 500
                        // ms.
                        val scheduled =
                            (MeasurementFlags.TRIGGER_BOOT_DELAY.get(null) as Int).toLong()
                        val jitter = Random().nextInt(5000)
                        val delay = Math.max(500L, scheduled * 1000L + jitter - SystemClock.elapsedRealtime())
                        // The wait is logged only when it exceeds the 500 ms minimum.
                        if (delay > 500L) {
                            AppMeasurementImpl.ensureReady(logger)
                            logger.verbose.logValue(
                                delay,
                                "Waiting to fetch trigger URIs until some time after boot. Delay in millis"
                            )
                        }
                        AppMeasurementImpl.ensureActive(consentManager)
                        consentManager.assertOnWorker()
                        // The trigger task is created once and reused, so a later scheduling call
                        // reuses the same DelayedTask.
                        if (consentManager.triggerTask == null) {
                            consentManager.triggerTask = DelayedTask(consentManager, consentManager.app, 0)
                        }
                        consentManager.triggerTask.schedule(delay)
                    }
                }
                // `setupDone` is set last, so it becomes true only after every earlier step has
                // finished without throwing.
                prefs3.setupDone.put(true)
            }
            // Kind 16 applies a QueuedEvent through the upload controller. A null unwrapped
            // payload removes the event, and a present one saves it. Both cases need metadata for
            // the event's app id. Without that metadata the event is ignored, and a null app id
            // fails the guard.
            16 -> {
                val bridge = firstArg as UploadBridge
                bridge.controller.checkSetup()
                val event = secondArg as QueuedEvent
                val payload = event.payload.unwrap()
                val controller = bridge.controller
                if (payload == null) {
                    val packageName = event.appId
                    Guards.notNull(packageName)
                    val metadata = controller.appMetadata(packageName)
                    if (metadata != null) {
                        controller.removeEvent(event, metadata)
                    }
                } else {
                    val packageName = event.appId
                    Guards.notNull(packageName)
                    val metadata = controller.appMetadata(packageName)
                    if (metadata != null) {
                        controller.saveEvent(event, metadata)
                    }
                }
            }
            // Kind 17 stores a new current id on the session. `onIdChanged` runs only when a
            // previous id existed and differs from the new one. For example, null to "x" fires
            // nothing, "x" to "y" fires once, and "x" to "x" fires nothing.
            17 -> {
                val impl = (secondArg as ConsentManager).app
                val session = impl.currentSession()
                val description = firstArg as String?
                val previous = session.currentId
                val descriptionChanged = previous != null && previous != description
                session.currentId = description
                if (descriptionChanged) impl.currentSession().onIdChanged()
            }
            // Kind 18 queues the given trigger URIs, on API level 30 or higher only. A URI is
            // skipped when its source already has a stored timestamp at or after the URI's own.
            // For example, with a stored 500, a URI at 400 is skipped and one at 600 is queued.
            // Processing then runs, and older API levels do nothing.
            18 -> {
                val registry = secondArg as ConsentManager
                registry.assertOnWorker()
                if (Build.VERSION.SDK_INT >= 30) {
                    val cached = firstArg as List<*>
                    val prefs = registry.app.prefs
                    AppMeasurementImpl.ensureInitialized(prefs)
                    val timestamps = prefs.triggerTimestamps()
                    for (item in cached) {
                        val uri = item as TriggerUri
                        val source = uri.source
                        if (timestamps.contains(source) && (timestamps.get(source) as Long) >= uri.timestamp) {
                            continue
                        }
                        registry.pendingTriggers().add(uri)
                    }
                    registry.processTriggers()
                }
            }
            // Kind 19 answers a session-id request. The id is null when analytics-storage consent
            // is denied, when the session has expired, or when the stored id is 0. A non-null id
            // goes to the receiver through utils. A null id results in `zze(null)` on the
            // receiver, and a RemoteException from that call is logged.
            19 -> {
                val consentManager: Component = firstArg as ConsentManager
                val manager = consentManager.app.sessionManager
                AppMeasurementImpl.ensureActive(manager)
                val impl = manager.app
                val prefs = impl.prefs
                AppMeasurementImpl.ensureInitialized(prefs)
                val sessionId: Long?
                if (!prefs.consentSettings().allows(ConsentType.ANALYTICS_STORAGE)) {
                    val logger = impl.logger
                    AppMeasurementImpl.ensureReady(logger)
                    logger.notice.log("Analytics storage consent denied; will not get session id")
                    sessionId = null
                } else {
                    val prefs2 = impl.prefs
                    AppMeasurementImpl.ensureInitialized(prefs2)
                    sessionId = if (!prefs2.isSessionExpired(System.currentTimeMillis())
                        && prefs2.sessionId.read() != 0L
                    ) prefs2.sessionId.read() else null
                }
                val receiver = secondArg
                if (sessionId != null) {
                    val utils = consentManager.app.utils
                    AppMeasurementImpl.ensureInitialized(utils)
                    utils.deliverLong(
                        receiver as zzcy?,
                        sessionId
                    )
                } else {
                    try {
                        (receiver as zzcy).zze(null)
                    } catch (e: RemoteException) {
                        val logger = consentManager.app.logger
                        AppMeasurementImpl.ensureReady(logger)
                        logger.error.logValue(
                            e,
                            "getSessionId failed with exception"
                        )
                    }
                }
            }
            // Kind 20 passes the optional Boolean in `secondArg`, together with true, to
            // `applyEnabled` on the consent manager.
            20 -> {
                (firstArg as ConsentManager).applyEnabled(secondArg as Boolean?, true)
            }
            // Kind 21 stores a proposed DMA consent policy (`secondArg`) only if its source takes
            // precedence over the stored policy's source. Otherwise it just logs the ignored
            // source.
            21 -> {
                val manager: Component = firstArg as ConsentManager
                val manager2 = manager.app
                val prefs = manager2.prefs
                AppMeasurementImpl.ensureInitialized(prefs)
                prefs.assertOnWorker()
                val currentPermissionState: ConsentPolicy = prefs.dmaPolicy()
                val permissionsState = secondArg as ConsentPolicy
                val canOverride = ConsentSettings.precedes(
                    permissionsState.source,
                    currentPermissionState.source
                )
                val logger = manager2.logger
                if (canOverride) {
                    val prefEdit = prefs.sharedPreferences().edit()
                    prefEdit.putString("dma_consent_settings", permissionsState.serialized)
                    prefEdit.apply()
                    AppMeasurementImpl.ensureReady(logger)
                    logger.verbose.logValue(permissionsState, "Setting DMA consent(FE)")
                    val manager3 = manager.app
                    val supportsDma = manager3.screenManager().supportsDma()
                    val screens = manager3.screenManager()
                    // When the connected service supports DMA, a single command is queued.
                    // Otherwise app metadata is sent through an upload action, and only if the
                    // service is available. When it is not, nothing further is queued.
                    if (supportsDma) {
                        screens.assertOnWorker()
                        screens.assertInitialized()
                        screens.enqueue(ServiceCommand(screens, 1))
                    } else {
                        screens.assertOnWorker()
                        screens.assertInitialized()
                        if (screens.isServiceAvailable()) {
                            val metadata = screens.buildAppMetadata(false)
                            screens.enqueue(UploadAction(screens, metadata, 4))
                        }
                    }
                } else {
                    AppMeasurementImpl.ensureReady(logger)
                    logger.info.logValue(
                        permissionsState.source,
                        "Lower precedence consent source ignored, proposed source"
                    )
                }
            }
            // Kind 22 sets or clears the consent manager's event interceptor. Setting the one
            // already installed, or clearing with null, always passes. Installing a different
            // non-null interceptor requires that none is installed, or the guard check fails.
            22 -> {
                val manager = (firstArg as AppMeasurementDynamiteService).a.consentManager
                AppMeasurementImpl.ensureActive(manager)
                val runnable = secondArg as InterceptorCallback?
                manager.assertOnWorker()
                manager.assertInitialized()
                if (runnable != null) {
                    val current = manager.interceptor
                    if (runnable !== current) {
                        Guards.check("EventInterceptor already set.", current == null)
                    }
                }
                manager.interceptor = runnable
            }
            // Kind 23 sends the current screen to the connected service. Without a service it only
            // logs an error. A null event sends timestamp 0 and null class and name, along with
            // the package name.
            23 -> {
                val screens = firstArg as ScreenManager
                val service = screens.service
                if (service == null) {
                    val logger = screens.app.logger
                    AppMeasurementImpl.ensureReady(logger)
                    logger.error.log("Failed to send current screen to service")
                } else {
                    try {
                        val event = secondArg as ScreenEvent?
                        val timestamp: Long
                        val screenClass: String?
                        val screenName: String?
                        val packageName: String
                        if (event == null) {
                            packageName =
                                screens.app.context.packageName
                            timestamp = 0L
                            screenClass = null
                            screenName = null
                        } else {
                            timestamp = event.timestamp
                            screenClass = event.screenClass
                            screenName = event.screenName
                            packageName =
                                screens.app.context.packageName
                        }
                        service.sendCurrentScreen(
                            timestamp,
                            screenClass,
                            screenName,
                            packageName
                        )
                        // The screen manager is marked active only after the send succeeds. A
                        // RemoteException skips this step and is logged.
                        screens.markActive()
                    } catch (e: RemoteException) {
                        val logger = screens.app.logger
                        AppMeasurementImpl.ensureReady(logger)
                        logger.error.logValue(
                            e,
                            "Failed to send current screen to the service"
                        )
                    }
                }
            }
            // Kind 24 forwards the owning screen manager and the optional component name to the
            // static disconnect handler.
            24 -> {
                ScreenManager.handleServiceDisconnected(
                    (firstArg as ServiceConnectionHolder).owner,
                    secondArg as ComponentName?
                )
            }
            // Kind 25 drops the service reference. When the DELAYED_RECONNECT flag is on and the
            // holder's code is 7777, a callback wrapping this task is scheduled after
            // RECONNECT_DELAY ms. In any other case the manager is told the service was lost right
            // away.
            25 -> {
                val manager: ScreenManager = (firstArg as ServiceConnectionHolder).owner
                manager.service = null
                if (manager.app.config.isEnabled(
                        null,
                        MeasurementFlags.DELAYED_RECONNECT
                    ) && (secondArg as ConfigHolder).code == 7777
                ) {
                    // The single-thread scheduled executor is created on first use and kept on the
                    // manager for later reconnects.
                    if (manager.reconnectExecutor == null) {
                        manager.reconnectExecutor = Executors.newScheduledThreadPool(1)
                    }
                    manager.reconnectExecutor.schedule(
                        ScheduledCallback(this, 8),
                        MeasurementFlags.RECONNECT_DELAY.get(null) as Long,
                        TimeUnit.MILLISECONDS
                    )
                } else {
                    manager.onServiceLost()
                }
            }
            // Kind 26 logs that the last upload request was processed and reports the job
            // parameters, which may be null, to the job service.
            26 -> {
                val job: UploadJob = secondArg as UploadJob
                val params = firstArg as JobParameters?
                Log.v(
                    "FA",
                    "[sgtm] AppMeasurementJobService processed last Scion upload request."
                )
                (job.service as UploadJobService).onUploadProcessed(params)
            }
            // Kind 27 is built by the two-argument constructor. On the worker thread it appends
            // the runnable to the controller's pending list, creating the list on first use, and
            // then has the controller run its pending tasks.
            27 -> {
                val loginTask: UploadController = secondArg as UploadController
                loginTask.checkSetup()
                val task = firstArg as Runnable?
                loginTask.worker().assertOnWorker()
                if (loginTask.pendingTasks == null) {
                    loginTask.pendingTasks = ArrayList()
                }
                loginTask.pendingTasks.add(task)
                loginTask.runPendingTasks()
            }
            // Kind 28 starts up the UploadController on its worker thread. It creates the receiver
            // factory, the database receiver, the config source, the lifecycle, counter, starter
            // and worker components, and the scheduler. It then marks the controller ready,
            // prepares the database, prunes stale trigger URIs, records the first run time and
            // starts uploads.
            28 -> {
                val workerModule: UploadController = firstArg as UploadController
                workerModule.worker().assertOnWorker()
                workerModule.receiverFactory = UploadReceiverFactory(workerModule)
                val cloud = UploadReceiver(workerModule)
                cloud.initialize()
                workerModule.database = cloud
                val config = workerModule.config()
                val appContext = workerModule.configSource
                Guards.notNull(appContext)
                config.source = appContext
                val lifecycle = UploadLifecycle(workerModule)
                lifecycle.initialize()
                workerModule.lifecycle = lifecycle
                val counter = UploadCounter(workerModule)
                counter.initialize()
                workerModule.counter = counter
                val selector = UploadStarter(workerModule)
                selector.initialize()
                workerModule.starter = selector
                val uploadWorker = UploadWorker(workerModule)
                uploadWorker.initialize()
                workerModule.uploadWorker = uploadWorker
                workerModule.scheduler = UploadScheduler(workerModule)
                // A component count that differs from the required count is only logged, and
                // startup continues.
                if (workerModule.requiredCount != workerModule.readyCount) {
                    val logger = workerModule.logger()
                    logger.error.logValues(
                        "Not all upload components initialized",
                        workerModule.requiredCount, workerModule.readyCount
                    )
                }
                // The ready flag is set before the database work, so it is already true if a later
                // step throws.
                workerModule.ready.set(true)
                workerModule.logger().verbose.log("UploadController is now fully initialized")
                workerModule.worker().assertOnWorker()
                val db = workerModule.database
                UploadController.requireInitialized(db)
                db.warmUp()
                val db2 = workerModule.database
                UploadController.requireInitialized(db2)
                db2.assertOnWorker()
                db2.assertInitialized()
                if (db2.isAvailable()) {
                    val maxAge = MeasurementFlags.TRIGGER_URI_MAX_AGE
                    // A TRIGGER_URI_MAX_AGE of 0 turns pruning off completely.
                    if ((maxAge.get(null) as Long) != 0L) {
                        val database: SQLiteDatabase = db2.writableDatabase()
                        val app = db2.app
                        // The query deletes every row whose timestamp lies more than the max age
                        // away from now, in either direction, because of `abs`. For example, with
                        // a max age of 86400000 and now at 1000000000, a row at 900000000
                        // (100000000 away) is deleted, and a row dated that far in the future is
                        // deleted as well.
                        val rowsAffected: Int = database.delete(
                            "trigger_uris",
                            "abs(timestamp_millis - ?) > cast(? as integer)",
                            arrayOf<String>(
                                System.currentTimeMillis().toString(),
                                maxAge.get(null).toString()
                            )
                        )
                        if (rowsAffected > 0) {
                            val logger = app.logger
                            AppMeasurementImpl.ensureReady(logger)
                            logger.verbose.logValue(
                                rowsAffected,
                                "Deleted stale trigger uris. rowsDeleted"
                            )
                        }
                    }
                }
                // The first run time is written only when none is stored yet (it reads as 0).
                if (workerModule.lifecycle.firstRunTime.read() == 0L) {
                    val firstRun = workerModule.lifecycle.firstRunTime
                    firstRun.write(System.currentTimeMillis())
                }
                workerModule.startUploads()
            }
            else -> {
                // The default branch handles the finished future of an asynchronous trigger-URI
                // registration. A normal result counts as success. An ExecutionException yields
                // its cause, and a thrown RuntimeException or Error counts as a failure with
                // itself as the cause.
                val future: Any? = secondArg
                var failed = false
                val cause: Throwable? = try {
                    FutureUtils.getDone(future as Future<*>)
                    null
                } catch (e: ExecutionException) {
                    failed = true
                    e.cause
                } catch (e: RuntimeException) {
                    failed = true
                    e
                } catch (e: Error) {
                    failed = true
                    e
                }
                if (failed) {
                    val runnable = firstArg as InterceptorCallback
                    val store = runnable.owner as ConsentManager
                    store.assertOnWorker()
                    // `registering` is cleared before the outcome is classified, so a new
                    // registration can begin whichever path follows.
                    store.registering = false
                    val appMeasurement = store.app
                    // After the decrement: 0 retries soon, 1 retries with backoff, 2 drops the URI.
                    var outcome = 3
                    // With the error-types flag on, the cause decides the outcome.
                    // IllegalStateException, a "garbage collected" message, or
                    // ServiceUnavailableException gives 1. Any other non-Security exception, or a
                    // SecurityException whose message ends with READ_DEVICE_CONFIG, gives 2. A
                    // null message gives 2, and any remaining SecurityException keeps 3. With the
                    // flag off, the outcome is always 2.
                    if (appMeasurement.config.isEnabled(null, MeasurementFlags.TRIGGER_ERROR_TYPES)) {
                        val message = cause!!.message
                        // `backgroundBlocked` is reset for every classified failure and set again
                        // only when a retriable message mentions "Background".
                        store.backgroundBlocked = false
                        if (message != null) {
                            if (cause is IllegalStateException || message.contains("garbage collected")
                                || cause.javaClass.simpleName.equals("ServiceUnavailableException")
                            ) {
                                if (message.contains("Background")) {
                                    store.backgroundBlocked = true
                                }
                                outcome = 1
                            } else if (cause !is SecurityException || message.endsWith("READ_DEVICE_CONFIG")) {
                                outcome = 2
                            }
                        } else {
                            outcome = 2
                        }
                    } else {
                        outcome = 2
                    }
                    outcome--
                    val logger = appMeasurement.logger
                    if (outcome != 0) {
                        if (outcome != 1) {
                            AppMeasurementImpl.ensureReady(logger)
                            logger.error.logValues(
                                "registerTriggerAsync failed. Dropping URI. App ID, Throwable",
                                AppMeasurementLogger.safeString(
                                    store.app.currentSession().appId()
                                ),
                                cause
                            )
                            // Dropping a URI completes its callback, resets the retry delay to 1
                            // and moves on to the remaining queued triggers.
                            runnable.complete()
                            store.retryDelay = 1
                            store.processTriggers()
                            return
                        }
                        // On backoff the URI goes back in the queue. Once the delay passes
                        // MAX_TRIGGER_RETRY, the delay resets to 1 and nothing is scheduled, so
                        // the URI waits for the next processing round.
                        store.pendingTriggers().add(runnable.payload as TriggerUri)
                        if (store.retryDelay > (MeasurementFlags.MAX_TRIGGER_RETRY.get(null) as Int)) {
                            store.retryDelay = 1
                            AppMeasurementImpl.ensureReady(logger)
                            logger.warning.logValues(
                                "registerTriggerAsync failed. May try later. App ID, throwable",
                                AppMeasurementLogger.safeString(
                                    store.app.currentSession().appId()
                                ),
                                AppMeasurementLogger.safeString(cause!!.toString())
                            )
                            return
                        }
                        AppMeasurementImpl.ensureReady(logger)
                        logger.warning.logThreeValues(
                            "registerTriggerAsync failed. App ID, delay in seconds, throwable",
                            AppMeasurementLogger.safeString(
                                store.app.currentSession().appId()
                            ),
                            AppMeasurementLogger.safeString(store.retryDelay.toString()),
                            AppMeasurementLogger.safeString(cause!!.toString())
                        )
                        // The retry task runs after `retryDelay` seconds, and the delay then
                        // doubles. With a maximum of 16, the waits are 1, 2, 4, 8 and 16 s. The
                        // next value, 32, exceeds the maximum and triggers the reset above.
                        val delaySeconds = store.retryDelay
                        if (store.retryTask == null) {
                            val app = store.app
                            store.retryTask = DelayedTask(store, app, 1)
                        }
                        store.retryTask.schedule(delaySeconds * 1000L)
                        val current = store.retryDelay
                        store.retryDelay = current + current
                        return
                    }
                    // A retriable error resets the delay and puts the URI back in the queue. No
                    // task is scheduled and processing is not restarted from here.
                    AppMeasurementImpl.ensureReady(logger)
                    logger.warning.logValues(
                        "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable",
                        AppMeasurementLogger.safeString(
                            store.app.currentSession().appId()
                        ),
                        AppMeasurementLogger.safeString(cause!!.toString())
                    )
                    store.retryDelay = 1
                    store.pendingTriggers().add(runnable.payload as TriggerUri)
                    return
                }
                // On success the callback is completed, the registering flag and retry delay are
                // reset, and the URI is logged.
                val runnable = firstArg as InterceptorCallback
                val store = runnable.owner as ConsentManager
                store.assertOnWorker()
                runnable.complete()
                store.registering = false
                store.retryDelay = 1
                val logger = store.app.logger
                AppMeasurementImpl.ensureReady(logger)
                logger.debug.logValue(
                    (runnable.payload as TriggerUri).uri,
                    "Successfully registered trigger URI"
                )
                // Processing continues with the next queued trigger URI.
                store.processTriggers()
            }
        }
    }
}
