/*
 * A process-wide holder that wires the connection stack together once init has stored the
 * application context. Lazily built properties construct the ConnectionStateRepository, the
 * ConnectionController, the vehicle context, the diagnostics coordinator and the ediabas store and
 * runtime owner, handing each other's functions in as callbacks. Exchanges reported by the
 * repository pass through the exchangeLog lambda into the drive log, the evidence ring and the
 * diagnostic event log, tagged with the connection and drive session ids kept here. Building
 * controller also binds one lifecycle observer, whose sweeps advance lifecycleInventoryRevision.
 * bindNormalizedSamples links the normalized PID sample bus to the drive logger inside a scope the
 * caller supplies.
 */
package zenvolor.bt

import android.content.Context
import android.util.Log
import com.welrivex.dashobd.regulated.RegulatedEvidenceAuthority
import com.welrivex.dashobd.uds.UdsTransactionObserver
import zenvolor.db.UnsupportedSensorRepositoryHolder
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticEvidencePhase
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import zenvolor.diagnostic.classifyExchangeOutcome
import zenvolor.diagnostic.layers.BmwEdiabasRuntime
import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.ediabas.data.EdiabasDataHealth
import zenvolor.ediabas.data.EdiabasDataStore
import zenvolor.ediabas.host.BmwEdiabasRuntimeOwner
import zenvolor.entitlement.AndroidMonotonicClock
import zenvolor.obd.PidCatalogLoader
import zenvolor.report.DiagnosticEventLog
import zenvolor.vehicle.VehicleContextRepository
import zenvolor.vehicle.normalizeVehicleYear
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onEach

object ConnectionRepositoryHolder {

    /**
     * The SupervisorJob keeps a failed child coroutine from cancelling its siblings or the scope.
     * The repository, the vehicle context and the lifecycle observer bound from controller all
     * share this scope.
     */
    private val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Set by init to the application context and null before that. Lazy properties that call
     * requireNotNull throw on first access before init, and Kotlin's lazy retries the initializer
     * on the next access after it throws.
     */
    private var appContext: Context? = null

    /**
     * The single binding made by bindLifecycleObserver. It is read and replaced only while holding
     * lifecycleObserverLock.
     */
    private var lifecycleObserverBinding: LifecycleObserverBinding? = null

    private val lifecycleObserverLock = Any()

    // Bumped on every lifecycle inventory sweep so listeners see a new value even when the
    // inventory itself is unchanged.
    private val lifecycleInventorySequence = AtomicLong(0L)

    /**
     * Written only by the observer callback, which stores the next sequence value. It therefore
     * goes 0, 1, 2 and so on, and 0 means no sweep has happened yet.
     */
    private val _lifecycleInventoryRevision = MutableStateFlow(0L)

    val lifecycleInventoryRevision: StateFlow<Long> = _lifecycleInventoryRevision.asStateFlow()

    /** Shared ring of diagnostic evidence events. */
    private val evidenceRecorder = DiagnosticEvidenceRecorder(capacity = 1_000)

    /**
     * The repository records into this same instance. The snapshot, NDJSON and failure-logging
     * functions below read from it.
     */
    private val connectTranscriptRecorder = ConnectTranscriptRecorder()

    /**
     * Gives each failing exchange a distinct callId; the first one becomes "exchange-1".
     */
    private val exchangeEvidenceId = AtomicLong(0)

    /**
     * The repository's begin and end session callbacks drive this context, and every evidence or
     * log entry reads its session id from here.
     */
    private val connectionEvidenceContext = ConnectionEvidenceContext()

    /**
     * Stays null until setCurrentDriveSessionId stores a value.
     */
    private val driveSessionId = AtomicReference<String?>(null)

    /**
     * The counter behind beginOperation; it starts at 0, so the first id ends in "-1".
     */
    private val operationSequence = AtomicLong(0)

    internal val normalizedPidSampleBus = NormalizedPidSampleBus()

    private val regulatedEvidenceAuthority = RegulatedEvidenceAuthority()

    val livePidSubscriptions = MutableLivePidSubscriptions()

    /** Lazily initialized since context must be provided first. */
    val repository: ConnectionStateRepository by lazy {
        // The pollingCapabilityManager argument is evaluated while the repository is built, so
        // reading repository before init fails through its requireNotNull. The vehicleContext and
        // adapterInstanceStore lambdas are only resolved when they are called.
        ConnectionStateRepository(
            scope = appScope,
            unsupportedRepo = UnsupportedSensorRepositoryHolder.repository,
            quirksStore = appContext?.let { AdapterQuirksStore(SharedPrefsQuirksPersistence(it)) },
            logDebug = { Log.d("VinRead", it) },
            evidenceRecorder = evidenceRecorder,
            exchangeLog = { timestampMs, request, response, success, source, error ->
                DriveLogRecordingHolder.recordRawLive(request, response, success, source, error, timestampMs)
                val outcome = classifyExchangeOutcome(success, response, error)
                // Only non-successful exchanges are recorded as evidence.
                if (outcome != DiagnosticEvidenceOutcome.SUCCESS) {
                    // The command is cut to 64 characters. timestampMs is the wall clock at
                    // recording time, not the exchange's own timestampMs argument.
                    evidenceRecorder.record(
                        DiagnosticEvidenceEvent(
                            callId = "exchange-${exchangeEvidenceId.incrementAndGet()}",
                            phase = DiagnosticEvidencePhase.POLL,
                            command = request.take(64),
                            outcome = outcome,
                            timestampMs = System.currentTimeMillis(),
                            connectionSessionId = currentConnectionSessionId(),
                            driveSessionId = currentDriveSessionId(),
                            transportType = source,
                            technicalMessage = error,
                        ),
                    )
                }
                if (!success) {
                    // This branch depends on the raw success flag, separately from the classified
                    // outcome checked above.
                    DiagnosticEventLog.recordTypedFailure(5, 3, 3)
                    // For a failure with a null response this gives detail "command=<first 32
                    // chars> responseBytes=0 error=". The responseBytes value is the response
                    // string's length.
                    DiagnosticEventLog.record(
                        kind = "obd_exchange",
                        title = "$source request failed",
                        detail = "command=${request.take(32)} responseBytes=${response?.length ?: 0} error=${error.orEmpty()}",
                        correlationId = currentConnectionSessionId(),
                    )
                }
            },
            normalizedPidSampleBus = normalizedPidSampleBus,
            livePidSubscriptions = livePidSubscriptions,
            transcriptRecorder = connectTranscriptRecorder,
            pollingCapabilityManager = pollingCapabilityManager,
            currentConnectionYear = {
                val identity = vehicleContext.context.value.identity
                normalizeVehicleYear(
                    vinDecodedYear = identity?.detectedYear,
                    userEnteredRaw = identity?.yearField?.value?.toString(),
                    existingTrustedYear = null,
                )
            },
            selectedWifiAdapterSlotId = { sessionKey ->
                adapterInstanceStore.selectedWifiSlotForEndpoint(sessionKey.rawIdentifier)?.id
            },
            beginConnectionSession = connectionEvidenceContext::beginConnectionSession,
            endConnectionSession = {
                connectionEvidenceContext.endConnectionSession()
                pollingCapabilityManager.endConnectionSession()
            },
            bmwEdiabasRuntime = ::bmwEdiabasRuntimeOrNull,
            regulatedEvidenceAuthority = regulatedEvidenceAuthority,
            clock = AndroidMonotonicClock,
        )
    }

    /**
     * Building the controller first builds repository. The foreground service callbacks do nothing
     * while appContext is null.
     */
    val controller: ConnectionController by lazy {
        val controller =
            ConnectionController(
                repository = repository,
                startForegroundService = {
                    appContext?.let { ObdForegroundService.start(it) }
                },
                stopForegroundService = {
                    appContext?.let { ObdForegroundService.stop(it) }
                },
            )
        // This runs inside the lazy initializer, so it binds once per process. The returned
        // AutoCloseable is not kept, so the binding lasts until another bindLifecycleObserver call
        // replaces it.
        bindLifecycleObserver(
            context = requireNotNull(appContext) {
                "ConnectionRepositoryHolder.init(context) must run before controller is accessed"
            },
            controller = controller,
            scope = appScope,
        )
        controller
    }

    /**
     * Learned polling profiles are persisted through SharedPreferences, which needs init to have
     * run.
     */
    private val pollingCapabilityManager: AdapterPollingCapabilityManager by lazy {
        AdapterPollingCapabilityManager(
            store = SerializedAdapterPollingProfileStore(
                SharedPrefsAdapterPollingProfilePersistence(requireNotNull(appContext)),
            ),
        )
    }

    /**
     * Wi-Fi adapter slots and the selected slot are persisted through SharedPreferences.
     */
    private val adapterInstanceStore: AdapterInstanceStore by lazy {
        AdapterInstanceStore(
            SharedPrefsAdapterInstancePersistence(requireNotNull(appContext)),
        )
    }

    /** Vehicle context repo; requires [init] before first access. */
    val vehicleContext: VehicleContextRepository by lazy {
        // Building this also builds repository, because the live VIN and the identity decision are
        // read from it.
        VehicleContextRepository(
            context = requireNotNull(appContext) { "ConnectionRepositoryHolder.init(context) must run before vehicleContext is accessed" },
            scope = appScope,
            liveVin = repository.vin,
            liveIdentityDecision = repository.vehicleIdentityDecision,
        )
    }

    /**
     * Session ids and operation ids are passed as function references, so each call reads the
     * current values.
     */
    val diagnostics: LiveDiagnosticCoordinator by lazy {
        LiveDiagnosticCoordinator(
            repository = repository,
            evidenceRecorder = evidenceRecorder,
            connectionSessionId = ::currentConnectionSessionId,
            driveSessionId = ::currentDriveSessionId,
            beginOperation = ::beginOperation,
        )
    }

    /**
     * The ediabas data lives under the app's filesDir.
     */
    val ediabasDataStore: EdiabasDataStore by lazy {
        EdiabasDataStore(requireNotNull(appContext).filesDir)
    }

    /**
     * The identity lambda reads vehicleContext on every call, not once at construction.
     */
    val bmwEdiabasRuntimeOwner: BmwEdiabasRuntimeOwner by lazy {
        BmwEdiabasRuntimeOwner.production(
            context = requireNotNull(appContext),
            repository = repository,
            identity = { vehicleContext.context.value.identity },
            dataStore = ediabasDataStore,
        )
    }

    /** Opens a passive tap on normalized PID samples. */
    fun openPassiveTelemetrySamples(capacity: Int = 512): PassivePidTap =
        normalizedPidSampleBus.openPassiveTap(capacity = capacity, logOverflow = true)

    /** Snapshot of the recorded diagnostic evidence events. */
    fun evidenceSnapshot(): List<DiagnosticEvidenceEvent> = evidenceRecorder.snapshot()

    /**
     * This is the same instance that the repository and diagnostics write into.
     */
    fun evidenceRecorder(): DiagnosticEvidenceRecorder = evidenceRecorder

    /** Id of the current connection session, or null when none is active. */
    fun currentConnectionSessionId(): String? = connectionEvidenceContext.currentConnectionSessionId()

    /** Drive session id last set through [setCurrentDriveSessionId]. */
    fun currentDriveSessionId(): String? = driveSessionId.get()

    /**
     * Returns a one-off snapshot; adapterPollingStatusUpdates streams the changes.
     */
    fun adapterPollingStatus(): AdapterPollingStatus = pollingCapabilityManager.status()

    val adapterPollingStatusUpdates: StateFlow<AdapterPollingStatus>
        get() = pollingCapabilityManager.statusUpdates

    fun setAdapterPollingMode(mode: PollingMode) {
        pollingCapabilityManager.setPollingMode(mode)
    }

    fun beginAdapterQuickRecalibration() {
        pollingCapabilityManager.beginQuickRecalibration()
    }

    fun resetAdapterLearnedPollingProfile() {
        pollingCapabilityManager.resetLearnedProfile()
    }

    /**
     * Delegates to the SharedPreferences-backed store.
     */
    fun wifiAdapterSlots(): List<AdapterInstanceSlot> = adapterInstanceStore.wifiSlots()

    fun selectedWifiAdapterSlot(): AdapterInstanceSlot? = adapterInstanceStore.selectedWifiSlot()

    /**
     * The selection persists through adapterInstanceStore and is read back by the repository's
     * selectedWifiAdapterSlotId lambda.
     */
    fun selectWifiAdapterSlot(slotId: String) {
        adapterInstanceStore.selectWifiSlot(slotId)
    }

    /** Creates a Wi-Fi adapter slot and selects it. */
    fun createWifiAdapterSlot(name: String, endpoint: String): AdapterInstanceSlot =
        adapterInstanceStore.createWifiSlot(name, endpoint).also { slot ->
            adapterInstanceStore.selectWifiSlot(slot.id)
        }

    /**
     * Passing null clears the id, and evidence recorded afterwards carries a null drive session.
     */
    fun setCurrentDriveSessionId(sessionId: String?) {
        driveSessionId.set(sessionId)
    }

    /** Operation id from a process-wide sequence; never derived from wall-clock time. */
    fun beginOperation(prefix: String): String =
        "$prefix-${operationSequence.incrementAndGet()}"

    /**
     * Accessing this forces the repository to be built.
     */
    fun udsTransactionObserver(): UdsTransactionObserver = repository.udsTransactionObserver

    fun connectTranscriptSnapshot(): List<ConnectTranscriptEntry> = connectTranscriptRecorder.snapshot()

    /**
     * Gives the same entries as connectTranscriptSnapshot, serialized as NDJSON.
     */
    fun connectTranscriptNdjson(): String = connectTranscriptRecorder.toNdjson()

    /** Writes the last 80 connect transcript entries to the diagnostic event log. */
    fun logConnectTranscriptOnFailure() {
        // An empty transcript writes nothing. For the title, stage "reset", tx "ATZ" and verdict
        // "ok" give "reset ATZ ok". A null tx leaves a doubled inner space, because trim only
        // strips the ends.
        for (entry in connectTranscriptRecorder.snapshot().takeLast(80)) {
            DiagnosticEventLog.record(
                kind = "connect_transcript",
                title = listOf(entry.stage, entry.tx.orEmpty(), entry.verdict).joinToString(" ").trim(),
                detail = entry.rawRx,
                correlationId = currentConnectionSessionId(),
            )
        }
    }

    /**
     * The application context is kept rather than the caller's context. Calling init again
     * replaces appContext, but lazy values already built keep the context they were made with.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        PidCatalogLoader.init(context)
    }

    /**
     * All three bindings run in the caller's scope, so cancelling that scope stops all of them.
     */
    fun bindNormalizedSamples(scope: CoroutineScope) {
        DriveLogRecordingHolder.bindNormalizedObservations(
            scope = scope,
            observations = normalizedPidSampleBus.observations,
            emissionBoundary = normalizedPidSampleBus::emissionBoundary,
        )
        // Live PID subscriptions follow the drive logger's demands.
        scope.launch {
            DriveLogRecordingHolder.loggingDemands.collect { demands ->
                livePidSubscriptions.updateLogging(demands)
            }
        }
        // onEach captures the first emission as the baseline before drop(1) discards it.
        scope.launch(Dispatchers.IO) {
            var observedDrops: Long? = null
            // The current value is the baseline and is skipped; only drops counted from now on
            // are reported.
            normalizedPidSampleBus.droppedCount
                .onEach { total -> if (observedDrops == null) observedDrops = total }
                .drop(1)
                .collect { total ->
                val delta = (total - (observedDrops ?: total)).coerceAtLeast(0L)
                // With a baseline of 10, an emission of 14 gives a delta of 4 and moves the
                // baseline to 14. A total below the baseline yields 0 instead of a negative count.
                observedDrops = total
                // The delta is recorded on every emission after the first, even when it is 0.
                DriveLogRecordingHolder.recordNormalizedDrop(System.currentTimeMillis(), delta)
            }
        }
    }

    /** Keeps a single lifecycle observer, reusing it for the same context, controller and scope. */
    internal fun bindLifecycleObserver(
        context: Context,
        controller: ConnectionController,
        scope: CoroutineScope,
    ): AutoCloseable {
        // Comparing application contexts lets different Activity contexts of the same app match
        // the existing binding.
        val applicationContext = context.applicationContext
        // The compare-and-replace runs entirely under the lock, so two concurrent callers cannot
        // both create an observer.
        val binding = synchronized(lifecycleObserverLock) {
            val current = lifecycleObserverBinding
            if (
                current != null &&
                current.context === applicationContext &&
                current.controller === controller &&
                current.scope === scope
            ) {
                // On reuse, the existing observer is started again and the same binding is
                // returned, so any handle for it can close it.
                current.observer.start()
                current
            } else {
                // The previous observer is closed before its replacement starts, so only one
                // observer from here is started at a time.
                current?.observer?.close()
                val observer = ConnectionLifecycleObserver(applicationContext, controller, scope) {
                    _lifecycleInventoryRevision.value = lifecycleInventorySequence.incrementAndGet()
                }
                LifecycleObserverBinding(applicationContext, controller, scope, observer).also {
                    lifecycleObserverBinding = it
                    observer.start()
                }
            }
        }
        // Closing only acts while this binding is still the current one. A handle from a replaced
        // binding does nothing and cannot close its successor's observer.
        return AutoCloseable {
            synchronized(lifecycleObserverLock) {
                if (lifecycleObserverBinding === binding) {
                    binding.observer.close()
                    lifecycleObserverBinding = null
                }
            }
        }
    }

    /**
     * bindLifecycleObserver compares these fields by identity with ===, not through the data
     * class's equals.
     */
    private data class LifecycleObserverBinding(
        val context: Context,
        val controller: ConnectionController,
        val scope: CoroutineScope,
        val observer: ConnectionLifecycleObserver,
    )

    /**
     * The first call builds the runtime owner, and with it repository, vehicleContext and
     * ediabasDataStore.
     */
    fun bmwEdiabasRuntimeOrNull(): BmwEdiabasRuntime? = bmwEdiabasRuntimeOwner.runtimeOrNull()

    /**
     * Reads the data store's health and returns true only when its bmw section reports READY.
     */
    fun bmwEdiabasBmwDataReady(): Boolean =
        ediabasDataStore.health().bmw.status == EdiabasDataHealth.READY
}
