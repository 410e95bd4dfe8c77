package zenvolor.bt

import android.net.Network
import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.adapter.AdapterCompatibilityScorer
import com.welrivex.dashobd.adapter.AdapterHandshake
import com.welrivex.dashobd.adapter.AdapterHandshakeResult
import com.welrivex.dashobd.diagnostics.ElmResponderEvidence
import com.welrivex.dashobd.protocol.ProtocolMapping
import com.welrivex.dashobd.protocol.parseAtDpn
import com.welrivex.dashobd.uds.UdsTransactionObserver
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import zenvolor.diagnostic.MutationResult
import zenvolor.entitlement.MonotonicClock
import zenvolor.obd.AtInitResult
import zenvolor.obd.BatchMechanismOutcome
import zenvolor.obd.BatchMemberOutcome
import zenvolor.obd.CatalogPid
import zenvolor.obd.ElmFrameParser
import zenvolor.obd.Mode01BatchReader
import zenvolor.obd.Mode01EvidenceCommit
import zenvolor.obd.Mode04ClearResult
import zenvolor.obd.Mode04ExecutionResult
import zenvolor.obd.Mode09VinReader
import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.ObdTransport
import zenvolor.obd.PidAcquisitionFault
import zenvolor.obd.PidCatalogLoader
import zenvolor.obd.PidPollTruthTracker
import zenvolor.obd.PidCommand
import zenvolor.obd.ProbeOutcome
import zenvolor.obd.ProtocolLadder
import zenvolor.obd.SaePidKnowledge
import zenvolor.obd.SaePollPlan
import zenvolor.obd.SaePollScheduler
import zenvolor.obd.SaeSessionState
import zenvolor.obd.SignalFreshness
import zenvolor.obd.SignalSample
import zenvolor.report.DiagnosticEventLog
import zenvolor.vehicle.NormalizedVehicleYear
import zenvolor.vehicle.VehicleIdentityDecision

import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 30 seconds between automatic VIN read attempts.
 */
private const val AUTOMATIC_VIN_RETRY_COOLDOWN_MS = 30000L

private const val MAX_AUTOMATIC_VIN_ATTEMPTS = 2

private const val OBD_29_BIT_FUNCTIONAL_HEADER = "18 DB 33 F1"

/** Upper bound, in milliseconds, for draining a pending prompt before a borrow. */
private const val BORROW_PROMPT_DRAIN_TIMEOUT_MS = 250L

/** Timeout, in milliseconds, for a VIN read. */
private const val VIN_READ_TIMEOUT_MS = 4000L

/** OBD-II functional (broadcast) request header for 11-bit CAN; the 29-bit one is above. */
private const val OBD_11_BIT_FUNCTIONAL_HEADER = "7DF"

/**
 * Protocol selections that are not CAN; these get no CAN auto-formatting or functional header
 * setup in the baseline commands.
 */
private val NON_CAN_PROTOCOL_COMMANDS = setOf("ATSP1", "ATSP2", "ATSP3", "ATSP4", "ATSP5")

/**
 * Kept in command form here and as PID numbers below (0x0B, 0x2F, 0x5C).
 */
internal val genericToOemCommands = setOf("010B", "012F", "015C")

private val genericToOemPidCommands: LinkedHashSet<PidCommand> =
    genericToOemCommands.mapTo(LinkedHashSet()) { PidCommand.from(it) }

/** PID numbers of [genericToOemCommands], parsed from the hex after the mode prefix. */
private val genericToOemIdentifiers: LinkedHashSet<Int> =
    genericToOemCommands.mapTo(LinkedHashSet()) { it.substring(2).toInt(16) }

/**
 * Captures a signed decimal followed by V, e.g. "12.6 V" gives 12.6.
 */
private val ADAPTER_VOLTAGE_REGEX = Regex("""(-?\d+(?:\.\d+)?)\s*V""")

/** True when the protocol selection (spaces and case ignored) is a 29-bit CAN one. */
private fun isCan29BitProtocol(protocol: String?): Boolean =
    protocol?.trim()?.uppercase(Locale.ROOT)?.replace(" ", "") in setOf("ATSP7", "ATSP9")

/**
 * Null and every selection not recognized as 29-bit get the 11-bit header 7DF.
 */
private fun obdFunctionalHeader(protocol: String?): String =
    if (isCan29BitProtocol(protocol)) OBD_29_BIT_FUNCTIONAL_HEADER else OBD_11_BIT_FUNCTIONAL_HEADER

/** Commands that put the adapter back into its OBD baseline for the given protocol selection. */
private fun obdBaselineCommands(protocol: String?): List<String> {
    // Uses the same normalization as isCan29BitProtocol, so "atsp 3" matches ATSP3.
    if (protocol?.trim()?.uppercase(Locale.ROOT)?.replace(" ", "") in NON_CAN_PROTOCOL_COMMANDS) {
        return listOf("AT AR")
    }
    // Example: ATSP7 gives AT AR, ATCAF1, AT SH 18 DB 33 F1.
    return listOf("AT AR", "ATCAF1", "AT SH " + obdFunctionalHeader(protocol))
}

/** Route key describing the OBD baseline set up by [obdBaselineCommands]. */
private fun obdLiveRoute(protocol: String?): String {
    // Must match the non-CAN check in obdBaselineCommands so the route key describes the commands
    // actually sent.
    if (protocol?.trim()?.uppercase(Locale.ROOT)?.replace(" ", "") in NON_CAN_PROTOCOL_COMMANDS) {
        return "OBD:NON_CAN"
    }
    // Example: null gives OBD:7DF:CAF1, and ATSP9 gives OBD:18DB33F1:CAF1.
    return "OBD:" + obdFunctionalHeader(protocol).replace(" ", "") + ":CAF1"
}

/**
 * Owns the one live adapter session: connect through a transport factory, AT init, automatic VIN
 * read, the live PID poll loop, borrows of the transport for diagnostics (polling paused), stored
 * code clear and disconnect.
 */
class ConnectionStateRepository(
    private val scope: CoroutineScope,
    private val quirksStore: AdapterQuirksStore? = null,
    private val logDebug: (String) -> Unit = {},
    private val exchangeLog: (Long, String, String?, Boolean, String, String?) -> Unit = { _, _, _, _, _, _ -> },
    private val normalizedPidSampleBus: NormalizedPidSampleSink? = null,
    private val livePidSubscriptions: MutableLivePidSubscriptions? = null,
    private val transcriptRecorder: ConnectTranscriptRecorder = ConnectTranscriptRecorder(),
    internal val pollingCapabilityManager: AdapterPollingCapabilityManager? = null,
    private val currentConnectionYear: () -> NormalizedVehicleYear = { NormalizedVehicleYear(null, null) },
    private val selectedWifiAdapterSlotId: (AdapterSessionKey) -> String? = { null },
    private val beginConnectionSession: () -> Unit = {},
    private val endConnectionSession: () -> Unit = {},
    private val clock: MonotonicClock = object : MonotonicClock {
        override fun elapsedRealtimeMillis(): Long = System.nanoTime() / 1_000_000L
    },
    internal val pollIntervalMillis: Long = 250L,
    private val unsupportedRepo: zenvolor.db.UnsupportedSensorRepository? = null,
    private val evidenceRecorder: zenvolor.diagnostic.DiagnosticEvidenceRecorder? = null,
    internal val bmwEdiabasRuntime: () -> zenvolor.diagnostic.layers.BmwEdiabasRuntime? = { null },
    private val regulatedEvidenceAuthority: com.welrivex.dashobd.regulated.RegulatedEvidenceAuthority? = null,
) {
    /** A live session as seen by lifecycle callers; attemptOrdinal 0 is the first attempt. */
    data class LifecycleSessionReceipt(
        val key: AdapterSessionKey,
        val epoch: Long,
        val attemptOrdinal: Long = 0L,
        val selectedWifiNetwork: Network? = null,
    )

    enum class SessionPhase { Idle, Live, Degraded, UserPaused }

    data class ConnectionSessionState(
        val connectionSessionId: Long = 0L,
        val phase: SessionPhase = SessionPhase.Idle,
        val elmResponderEvidence: ElmResponderEvidence = ElmResponderEvidence.None,
    )

    /** A physical attempt taken out of service; its cancellation job, when any, settles it. */
    data class RetiredPhysicalAttempt(val epoch: Long, val cancellationJob: Job?)

    data class VinReadOutcome(val vin: String?, val result: Mode09VinReader.ReadResult?)

    /** Where a catalog outcome was seen, for unsupported-sensor records. */
    data class CatalogProvenance(
        val vehicleKey: String,
        val adapterProfileId: String,
        val transportType: String,
        val protocol: String,
        val sessionId: String,
    )

    /** A borrow wrapper that can name the transport it wraps. */
    interface OwnershipAwareBorrowTransport {
        val ownershipDelegate: ObdTransport
    }

    val stateLock = Any()
    internal val sessionEpoch = AtomicLong(0L)
    private val transportLendMutex = Mutex()
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()
    private val _liveValues = MutableStateFlow<Map<String, String>>(emptyMap())
    val liveValues: StateFlow<Map<String, String>> = _liveValues.asStateFlow()
    private val _liveSamples = MutableStateFlow<Map<String, SignalSample>>(emptyMap())
    val liveSamples: StateFlow<Map<String, SignalSample>> = _liveSamples.asStateFlow()
    private val _dtcCodes = MutableStateFlow<List<String>>(emptyList())
    val dtcCodes: StateFlow<List<String>> = _dtcCodes.asStateFlow()
    private val _vin = MutableStateFlow("")
    val vin: StateFlow<String> = _vin.asStateFlow()
    private val _vehicleIdentityDecision =
        MutableStateFlow<VehicleIdentityDecision>(VehicleIdentityDecision.Tentative("no VIN read"))
    val vehicleIdentityDecision: StateFlow<VehicleIdentityDecision> = _vehicleIdentityDecision.asStateFlow()
    private val _vehicleIdentitySource = MutableStateFlow<ConnectionVehicleIdentitySource?>(null)
    val vehicleIdentitySource: StateFlow<ConnectionVehicleIdentitySource?> = _vehicleIdentitySource.asStateFlow()
    private val _vehicleKey = MutableStateFlow<String?>(null)
    val vehicleKey: StateFlow<String?> = _vehicleKey.asStateFlow()
    private val _adapterProfile = MutableStateFlow<AdapterCapabilityProfile?>(null)
    val adapterProfile: StateFlow<AdapterCapabilityProfile?> = _adapterProfile.asStateFlow()
    private val _connectionGeneration = MutableStateFlow(0L)
    val connectionGeneration: StateFlow<Long> = _connectionGeneration.asStateFlow()
    internal val _sessionState = MutableStateFlow(ConnectionSessionState())
    val sessionState: StateFlow<ConnectionSessionState> = _sessionState.asStateFlow()
    private val _expectedPidCommands = MutableStateFlow<Set<String>>(emptySet())
    val expectedPidCommands: StateFlow<Set<String>> = _expectedPidCommands.asStateFlow()
    val udsTransactionObserver: UdsTransactionObserver = UdsTransactionObserver.NONE

    @Volatile private var activeTransport: ObdTransport? = null
    @Volatile private var activeKey: AdapterSessionKey? = null
    @Volatile private var activeProtocol: String? = null
    @Volatile private var pollJob: Job? = null
    @Volatile private var attemptJob: Job? = null
    @Volatile private var automaticVinAttempts = 0
    @Volatile private var lastAutomaticVinAttemptMs = 0L
    @Volatile private var odometerReadClaimed = false
    private val effectivePollRate = EffectivePollRateCalculator()
    private val sampleSequence = AtomicLong(0L)
    internal val pidPollTruthTracker = PidPollTruthTracker()
    internal val pidAcquisitionWatchdogMillis = 5_000L
    internal val pidAcquisitionWatchdogCheckMillis = 1_000L
    internal val _pidAcquisitionFault = MutableStateFlow<PidAcquisitionFault?>(null)
    val pidAcquisitionFault: StateFlow<PidAcquisitionFault?> = _pidAcquisitionFault.asStateFlow()
    internal val _adapterVoltage = MutableStateFlow<Double?>(null)
    /** The adapter's supply voltage (ATRV) as regulatedRead last read it this session. */
    val adapterVoltage: StateFlow<Double?> = _adapterVoltage.asStateFlow()
    private val unsupportedEvidenceTracker = UnsupportedEvidenceTracker()
    private val _sessionUnsupportedCommands = MutableStateFlow<Set<String>>(emptySet())
    /** Commands the vehicle answered NO DATA this session, suppressed until a second session confirms them. */
    val sessionUnsupportedCommands: StateFlow<Set<String>> = _sessionUnsupportedCommands.asStateFlow()

    /** RESTORE of a row hidden only for this session: it is shown again. */
    fun restoreSessionUnsupported(command: String) {
        _sessionUnsupportedCommands.update { it - command }
    }
    /** The live session's polling route; null while its adapter is not identified. */
    @Volatile private var pollingRoute: AdapterRouteKey? = null
    /** The live session's scope for NO DATA evidence, once its vehicle resolves to a profile. */
    @Volatile private var unsupportedEvidenceScope: UnsupportedEvidenceScope? = null
    /** Cycles of the running poll loop; 1 on its first. */
    @Volatile internal var pollCycle = 0
    private val bmwEdiabasLiveUnavailableRecorded = AtomicBoolean(false)
    private val unresolvedAcquisitions = mutableSetOf<TransportResourceOwner>()

    /** Transport generation of the live session; 0 when nothing is connected. */
    val currentTransportGeneration: Long get() = _connectionGeneration.value

    internal val vinReadLog: (String) -> Unit = { logDebug(it) }

    /** Live PIDs the poll loop reads: subscribed ones, else the assignable catalog. */
    internal val livePidsForPoll: List<CatalogPid>
        get() {
            val byCommand = PidCatalogLoader.getByPidCommand()
            val subscribed = livePidSubscriptions?.snapshot?.value?.routineCommands.orEmpty()
            return if (subscribed.isNotEmpty()) subscribed.mapNotNull(byCommand::get)
            else PidCatalogLoader.getAssignable()
        }

    fun lifecycleSessionReceipt(): LifecycleSessionReceipt? = synchronized(stateLock) {
        val key = activeKey ?: return null
        val transport = activeTransport ?: return null
        LifecycleSessionReceipt(key, sessionEpoch.get(), selectedWifiNetwork = (transport as? SelectedWifiNetworkTransport)?.selectedWifiNetwork)
    }

    /** The attempt admitted but not yet live, if any. */
    fun lifecycleAdmissionReceipt(): LifecycleSessionReceipt? = synchronized(stateLock) {
        val key = activeKey ?: return null
        if (activeTransport != null || attemptJob?.isActive != true) return null
        LifecycleSessionReceipt(key, sessionEpoch.get())
    }

    internal fun publishStateIfCurrent(epoch: Long, state: ConnectionState) {
        synchronized(stateLock) {
            if (sessionEpoch.get() == epoch) {
                _state.value = state
                transcriptRecorder.recordState(epoch, state::class.simpleName ?: "state", state.toString())
            }
        }
    }

    /** Starts (lazily) one connection attempt: open, AT init, VIN, then the poll loop. */
    fun launchConnection(
        sessionKey: AdapterSessionKey?,
        initialVehicleProfileId: String?,
        factory: suspend () -> ObdTransport,
    ): Deferred<Unit> {
        val epoch = sessionEpoch.incrementAndGet()
        val job = scope.async(ioDispatcher, start = CoroutineStart.LAZY) {
            connect(epoch, sessionKey, factory)
        }
        synchronized(stateLock) {
            activeKey = sessionKey
            attemptJob = job
        }
        return job
    }

    private suspend fun connect(epoch: Long, sessionKey: AdapterSessionKey?, factory: suspend () -> ObdTransport) {
        transcriptRecorder.begin(epoch)
        publishStateIfCurrent(epoch, ConnectionState.Connecting("Opening adapter"))
        val stage = AtomicReference("OPEN")
        val recording = AtomicBoolean(true)
        val transport = try {
            factory()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            val probe = (error as? AdapterConnectionException)?.probeResult
                ?: ProbeResult.fromLegacyMessage(exceptionDetail(error))
            publishStateIfCurrent(epoch, ConnectionState.Error(probe.userMessage, probe))
            return
        }
        val onStep = { step: String -> publishStateIfCurrent(epoch, ConnectionState.Connecting(step)) }
        val recorded = ConnectTranscriptObdTransport(transport, recording, transcriptRecorder, epoch, stage)
        // A native link session keeps its link calls in the transcript and the live exchange log.
        val sessionTransport = (transport as? NativeLinkTransport)?.let {
            ConnectTranscriptLinkTransport(LoggedDiagnosticLink(it, stage, recording, transcriptRecorder, epoch, this), recorded)
        } ?: transport
        val quirks = sessionKey?.let { quirksStore?.load(it) } ?: AdapterQuirks()
        val identity = Ref.ObjectRef<String?>()
        val protocol = quirks.preferredProtocol ?: "ATSP0"
        var storedCodes: List<String>? = null
        var handshake: AdapterHandshakeResult? = null
        var detectedProtocolNumber: Int? = null
        // A native cable was proven by its probe and has no ELM327 text surface: the session goes live on its link.
        val init = if (transport is NativeLinkTransport) AtInitResult.Success.also { recording.set(false) } else try {
            stage.set("INIT")
            // The adapter's capability evidence (headers, CAN 11-bit); the AT init after it sets the adapter up again.
            handshake = AdapterHandshake.run({ recorded.transact(it, 5_000L) }, onStep)
            StartSessionInitResult(recorded, quirks, mutableListOf(), identity, onStep).invoke().also { result ->
                if (result !is AtInitResult.Success) return@also
                // Protocol, then the OBD baseline (auto receive, CAN formatting, functional header).
                stage.set("PROTOCOL")
                onStep(protocol)
                recorded.transact(protocol, 2_000L)
                obdBaselineCommands(protocol).forEach { StartSessionHeaderResponse(recorded, it).invoke() }
                stage.set("DTC")
                storedCodes = runCatching {
                    StartSessionStoredDtcResultStep(onStep, recorded).invoke().payloadRecords.mapNotNull { it.dtcCode }.distinct()
                }.getOrNull()
                // The protocol the adapter settled on, for the polling route.
                detectedProtocolNumber = runCatching { parseAtDpn(recorded.transact("ATDPN", 2_000L)) }.getOrNull()
            }
        } catch (error: Exception) {
            AtInitResult.Failure("init", exceptionDetail(error))
        } finally {
            recording.set(false)
        }
        if (sessionKey != null && identity.element != null) {
            quirksStore?.save(sessionKey, quirks.copy(identityLine = identity.element, isStn = identity.element!!.contains("STN", ignoreCase = true)))
        }
        if (init is AtInitResult.Failure) {
            runCatching { transport.close() }
            publishStateIfCurrent(
                epoch,
                ConnectionState.Error(
                    "Adapter did not accept ${init.command}",
                    ProbeResult.failure(ProbeStage.SOCKET, "Adapter did not accept ${init.command}", init.response),
                ),
            )
            return
        }
        val connectionSessionId: Long
        synchronized(stateLock) {
            if (sessionEpoch.get() != epoch) {
                runCatching { transport.close() }
                return
            }
            activeTransport = sessionTransport
            activeProtocol = protocol
            _dtcCodes.value = storedCodes.orEmpty()
            connectionSessionId = _connectionGeneration.value + 1
            _connectionGeneration.value = connectionSessionId
            _adapterProfile.value = sessionKey?.let {
                (handshake?.let(AdapterCompatibilityScorer::score)
                    ?: AdapterCapabilityProfile(it.transportType, AdapterProfiles.BmwKDcanCable.displayName, null)).copy(
                    transportType = it.transportType,
                    adapterIdentifier = it.rawIdentifier,
                    sessionGeneration = connectionSessionId,
                )
            }
            _sessionState.value = ConnectionSessionState(connectionSessionId, SessionPhase.Live)
            automaticVinAttempts = 0
            lastAutomaticVinAttemptMs = 0L
            bmwEdiabasLiveUnavailableRecorded.set(false)
        }
        beginConnectionSession()
        beginPollingCapabilitySession(sessionKey, protocol, detectedProtocolNumber)
        publishStateIfCurrent(epoch, ConnectionState.Connected)
        val vinResult = Ref.ObjectRef<String?>()
        // The VIN is read with Mode 09 over ELM327 text; a native cable session has none to send it.
        if (transport !is NativeLinkTransport) ensureAutomaticVinFlowJob(connectionSessionId, vinResult)
        // Polling outlives the attempt, which completes once the session is live.
        synchronized(stateLock) {
            if (sessionEpoch.get() != epoch) return
            pollJob = scope.launch(ioDispatcher) { pollLoop(epoch, connectionSessionId, sessionTransport, livePidsForPoll) }
        }
    }

    /**
     * Hands the adapter/route identity to the polling capability manager, which keeps the budget. The
     * route names the protocol family the adapter settled on (ATDPN), so a CAN session gets the CAN budget.
     */
    private fun beginPollingCapabilitySession(sessionKey: AdapterSessionKey?, protocol: String, detectedProtocolNumber: Int?) {
        pollingRoute = null
        unsupportedEvidenceScope = null
        val manager = pollingCapabilityManager ?: return
        val profile = _adapterProfile.value ?: return
        val key = sessionKey ?: return
        val identity = identifyAdapter(key, profile, selectedWifiAdapterSlotId(key)) as? InstanceResolution.Resolved ?: return
        val routeProtocol = detectedProtocolNumber?.let { ProtocolMapping.family(it).name } ?: protocol
        adapterRouteKey(identity.identity, routeProtocol, obdLiveRoute(protocol), currentConnectionYear())
            ?.also { pollingRoute = it }
            ?.let(manager::beginConnectionSession)
    }

    /** Reads the VIN once per attempt, at most [MAX_AUTOMATIC_VIN_ATTEMPTS] per session. */
    internal suspend fun runAutomaticVinFlow(sessionId: Long): String? {
        val now = clock.elapsedRealtimeMillis()
        if (automaticVinAttempts >= MAX_AUTOMATIC_VIN_ATTEMPTS) return null
        if (automaticVinAttempts > 0 && now - lastAutomaticVinAttemptMs < AUTOMATIC_VIN_RETRY_COOLDOWN_MS) return null
        automaticVinAttempts++
        lastAutomaticVinAttemptMs = now
        val outcome = Ref.ObjectRef<VinReadOutcome?>()
        withPollingPaused { borrow -> ResolveVinAttemptRead(sessionId, outcome, this).invoke(borrow) }
        return outcome.element?.vin
    }

    internal suspend fun performVinRead(transport: ObdTransport): VinReadOutcome {
        // A transport closed mid-read (a disconnect) ends the attempt with no VIN, as a timeout does.
        val result = try {
            withTimeoutOrNull(VIN_READ_TIMEOUT_MS) {
                withContext(ioDispatcher) { ReadVinOrThrowWork(transport, this@ConnectionStateRepository).invoke() }
            }
        } catch (_: java.io.IOException) {
            null
        }
        val vin = (result as? Mode09VinReader.ReadResult.Vin)?.value
        if (vin != null) {
            val generation = currentTransportGeneration
            _vin.value = vin
            _vehicleKey.value = vin
            // Tentative before the source: the identity coordinator may confirm it as soon as the source is out.
            _vehicleIdentityDecision.value = VehicleIdentityDecision.Tentative("VIN $vin read from vehicle")
            _vehicleIdentitySource.value = ConnectionVehicleIdentitySource(generation, vin)
        }
        return VinReadOutcome(vin, result)
    }

    /** A user asked for the VIN: one read on the live session, outside the automatic budget. */
    suspend fun requestManualVinResolution(): String? {
        val sessionId = _sessionState.value.connectionSessionId
        val outcome = Ref.ObjectRef<VinReadOutcome?>()
        withPollingPaused { borrow -> ResolveVinAttemptRead(sessionId, outcome, this).invoke(borrow) }
        return outcome.element?.vin
    }

    fun applyConnectionIdentityResolution(resolution: ConnectionIdentityResolution) {
        if (resolution.sourceConnectionGeneration != currentTransportGeneration) return
        // A vehicle with a profile shares its NO DATA evidence with its other sessions on this route.
        pollingRoute?.let { unsupportedEvidenceScope = UnsupportedEvidenceScope.Known.of(resolution.profileId, it) }
        _vehicleIdentityDecision.value =
            VehicleIdentityDecision.Confirmed("connection", resolution.profileId.toString())
    }

    /** Reads [livePids] on [active] until the session ends; each cycle waits for any borrow. */
    internal suspend fun pollLoop(
        epoch: Long,
        connectionSessionId: Long,
        active: ObdTransport,
        livePids: List<CatalogPid>,
    ) {
        val owner = currentCoroutineContext()[Job]
        _expectedPidCommands.value = livePids.mapTo(linkedSetOf()) { it.command }
        pidPollTruthTracker.beginGeneration(connectionSessionId)
        val sessionId = connectionSessionId.toString()
        unsupportedEvidenceTracker.beginSession(sessionId)
        _sessionUnsupportedCommands.value = emptySet()
        if (owner != null) scope.launch { pollWatchdog(this, owner, epoch) }
        val published = Ref.BooleanRef()
        val currentTransport = Ref.ObjectRef<ObdTransport>().apply { element = active }
        val vehicleLost = Ref.BooleanRef()
        val vehicleLostRetrySchedule = VehicleLostRetrySchedule()
        val consecutiveNoDataCycles = Ref.IntRef()
        val nativeAttemptedCommands = Ref.ObjectRef<Set<String>?>()
        var boundScope: UnsupportedEvidenceScope? = null
        pollCycle = 0
        while (currentCoroutineContext().isActive && sessionEpoch.get() == epoch) {
            // Binding a new scope drops the session's suppressions: those PIDs are asked again under it.
            unsupportedEvidenceScope?.takeIf { it != boundScope }?.let {
                unsupportedEvidenceTracker.bindScope(it)
                boundScope = it
                _sessionUnsupportedCommands.value = emptySet()
            }
            val cycleStartMs = monotonicNowMs()
            val pids = (livePidSubscriptions?.let { livePidsForPoll } ?: livePids)
                .filter { unsupportedEvidenceTracker.isProbeEligible(it.pidCommand, sessionId, cycleStartMs) }
            pollCycle++
            // A native session's values come through the EDIABAS exchange, which borrows the link itself.
            val read = (if (active is NativeLinkTransport) Mutex() else transportLendMutex).withLock {
                if (activeTransport !== active) return
                runCatching {
                    withContext(ioDispatcher) {
                        val now = monotonicNowMs()
                        regulatedRead(
                            currentTransport, vehicleLost, epoch, vehicleLostRetrySchedule, pidKnowledge = null,
                            consecutiveNoDataCycles, published, slowDue = false, pids, nativeAttemptedCommands,
                            readingSinglePid = false, schedulerNowMs = now, Mode01EvidenceCommit.immediate(),
                            SaePollScheduler.plan(pids.map { it.pid }, maxQueueDepth = 6, cycleStartMs = now),
                        )
                    }
                }
            }
            val result = read.getOrElse { error ->
                if (error is CancellationException) throw error
                publishStateIfCurrent(epoch, ConnectionState.Error(exceptionDetail(error)))
                return
            } ?: continue
            val now = monotonicNowMs()
            result.exchanges.forEach { exchange ->
                effectivePollRate.record(connectionSessionId, now)
                pollingCapabilityManager?.observeRequest(
                    PollingRequestObservation(
                        latencyMs = exchange.transactionLatencyMs,
                        decodedCommands = exchange.decodedCommands,
                        batchSize = exchange.requestedCommands.size.coerceAtLeast(1),
                        batchComplete = exchange.batchComplete,
                    ),
                )
                emitLiveExchange(exchange.command, exchange.rawResponse, true, null, exchange.transactionLatencyMs)
            }
            if (result.values.isEmpty() && result.exchanges.isNotEmpty()) {
                // Nothing answered: after the protocol ladder's two unanswered tries in a row the
                // vehicle counts as lost, and regulatedRead waits for its ECU to wake.
                consecutiveNoDataCycles.element++
                if (consecutiveNoDataCycles.element >= ProtocolLadder.MAX_CONSECUTIVE_TIMEOUTS) vehicleLost.element = true
            } else {
                consecutiveNoDataCycles.element = 0
                // A single-PID NO DATA from an answering vehicle is suppressed for the session, and goes
                // on the vehicle's unsupported list once another session under the same scope saw it too.
                val toPersist = linkedSetOf<String>()
                result.exchanges
                    .filter { it.requestedCommands.size == 1 && ElmFrameParser.isNoData(it.rawResponse) }
                    .flatMap { it.requestedCommands }
                    .forEach { command ->
                        when (unsupportedEvidenceTracker.record(PidCommand.from(command), ProbeOutcome.DefinitiveNoData, now)) {
                            UnsupportedDecision.Persist -> toPersist += command
                            UnsupportedDecision.SessionSuppress -> _sessionUnsupportedCommands.update { it + command }
                            else -> Unit
                        }
                    }
                result.values.forEach { (command, text) ->
                    unsupportedEvidenceTracker.record(PidCommand.from(command), ProbeOutcome.Value(text), now)
                }
                val vehicleKey = _vehicleKey.value
                if (unsupportedRepo != null && vehicleKey != null && toPersist.isNotEmpty()) {
                    persistAndRestoreUnsupported(toPersist, emptySet(), unsupportedRepo, vehicleKey)
                }
            }
            if (!published.element) {
                published.element = true
                publishStateIfCurrent(epoch, ConnectionState.Polling)
            }
            if (result.values.isNotEmpty()) {
                val byCommand = PidCatalogLoader.getByCommand()
                _liveValues.value = _liveValues.value + result.values
                _liveSamples.value = _liveSamples.value + result.freshValues.mapNotNull { (command, text) ->
                    val value = text.toDoubleOrNull() ?: return@mapNotNull null
                    val pid = byCommand[command]
                    if (pid != null) {
                        normalizedPidSampleBus?.tryEmit(
                            NormalizedPidSample(
                                sequence = sampleSequence.incrementAndGet(),
                                connectionSessionId = connectionSessionId,
                                transactionTimestampMs = System.currentTimeMillis(),
                                transactionMonotonicMs = now,
                                command = pid.pidCommand,
                                name = pid.name,
                                value = value,
                                unit = pid.unit,
                                source = "OBD",
                                sourceEcu = result.selectedSourceByCommand[command],
                            ),
                        )
                    }
                    // Published here: the tracker's sample times (and so FRESH) come only from publication.
                    pidPollTruthTracker.recordPublication(command, value, pid?.unit.orEmpty(), "OBD", now)
                    command to pidPollTruthTracker.sample(command, value, pid?.unit.orEmpty(), "OBD", now)
                }
            }
            delay(pollIntervalMillis)
        }
    }

    /** The adapter's supply voltage from ATRV ("12.6V" gives 12.6); null when it answers none. */
    internal fun readAdapterVoltage(transport: ObdTransport): Double? =
        runCatching { ReadAdapterVoltageResponse(transport).invoke() }.getOrNull()
            ?.let { ADAPTER_VOLTAGE_REGEX.find(it) }?.groupValues?.get(1)?.toDoubleOrNull()

    /** Drops the acquisition evidence learned so far, keeping that of the PIDs with an OEM command. */
    internal fun resetAcquisitionPolicyState(pidKnowledge: SaePidKnowledge?) {
        pidKnowledge?.resetForPolicyChange(genericToOemIdentifiers)
        unsupportedEvidenceTracker.resetForPolicyChange(genericToOemPidCommands)
        _sessionUnsupportedCommands.update { it.intersect(genericToOemCommands) }
        pidPollTruthTracker.resetForPolicyChange()
    }

    /** Notes once per session that BMW live values have no EDIABAS runtime to come from. */
    internal fun recordBmwEdiabasLiveUnavailableOnce() {
        if (!bmwEdiabasLiveUnavailableRecorded.compareAndSet(false, true)) return
        DiagnosticEventLog.record(
            kind = "bmw_ediabas_live",
            title = "BMW EDIABAS live values unavailable",
            correlationId = _sessionState.value.connectionSessionId.toString(),
        )
    }

    /**
     * Reads [pids] in [saePollPlan]'s round-robin order as Mode 01 batches of at most [batchSize]
     * PIDs; a batch the adapter rejects is asked again one PID at a time.
     */
    internal fun readBoundedMode01Batches(
        transport: ObdTransport,
        pids: List<CatalogPid>,
        batchSize: Int,
        pidKnowledge: SaePidKnowledge?,
        saePollPlan: SaePollPlan,
        evidenceCommit: Mode01EvidenceCommit,
    ): Mode01BatchReader.ReadResult {
        val byPid = pids.filter { pidKnowledge?.shouldPoll(it.pid) ?: true }.associateBy { it.pid }
        val values = linkedMapOf<String, String>()
        val exchanges = mutableListOf<Mode01BatchReader.BatchExchange>()
        fun read(chunk: List<CatalogPid>) {
            val result = Mode01BatchReader.readBatchChunk(transport, chunk, ::monotonicNowMs, pidPollTruthTracker, evidenceCommit)
            result.transportFailure?.let { throw it }
            val decoded = chunk.mapNotNull { pid ->
                (result.members[pid.pidCommand] as? BatchMemberOutcome.Value)?.let { pid.command to it.display }
            }
            values += decoded
            result.rawResponse?.let { raw ->
                exchanges += Mode01BatchReader.BatchExchange(
                    result.command, raw, result.transactionLatencyMs, chunk.mapTo(linkedSetOf()) { it.command },
                    decoded.mapTo(linkedSetOf()) { it.first }, decoded.size == chunk.size,
                )
            }
            if (result.mechanism == BatchMechanismOutcome.REJECTED && chunk.size > 1) {
                chunk.filter { it.pidCommand in result.fallbackCandidates }.forEach { read(listOf(it)) }
            }
        }
        saePollPlan.roundRobinOrder.mapNotNull(byPid::get).chunked(batchSize.coerceIn(1, 6)).forEach(::read)
        return Mode01BatchReader.ReadResult(values, exchanges, pollPlan = saePollPlan, evidenceCommit = evidenceCommit)
    }

    /** Called under [stateLock] when an acquisition fault makes the published values untrustworthy. */
    internal fun invalidateLivePublicationLocked() {
        _liveSamples.value = _liveSamples.value.mapValues { (_, sample) -> sample.copy(freshness = SignalFreshness.STALE) }
    }

    internal fun monotonicNowMs(): Long = clock.elapsedRealtimeMillis()

    fun effectivePollRateNow(): EffectivePollRateSnapshot =
        effectivePollRate.snapshot(_sessionState.value.connectionSessionId, monotonicNowMs())

    /** Runs [block] on the live transport with polling held off; Unavailable when not connected. */
    suspend fun <T> withPollingPaused(block: suspend (ActiveDiagnosticBorrow) -> T): BorrowResult<T> =
        transportLendMutex.withLock {
            val borrow = currentBorrow() ?: return BorrowResult.Unavailable
            BorrowResult.Success(block(borrow))
        }

    internal suspend fun <T> withPollingPausedForSession(
        session: LifecycleSessionReceipt,
        expectedGeneration: Long,
        block: suspend (ObdTransport) -> T,
    ): BorrowResult<T> = transportLendMutex.withLock {
        val borrow = currentBorrow() ?: return BorrowResult.Unavailable
        if (borrow.epoch != session.epoch || borrow.sessionKey != session.key ||
            borrow.connectionSessionId != expectedGeneration
        ) {
            return BorrowResult.Unavailable
        }
        BorrowResult.Success(block(borrow.transport))
    }

    private fun currentBorrow(): ActiveDiagnosticBorrow? = synchronized(stateLock) {
        val transport = activeTransport ?: return null
        val key = activeKey ?: return null
        val profile = _adapterProfile.value ?: return null
        ActiveDiagnosticBorrow(
            epoch = sessionEpoch.get(),
            sessionKey = key,
            transport = transport,
            profile = profile,
            connectionSessionId = currentTransportGeneration,
            elmResponderEvidence = _sessionState.value.elmResponderEvidence,
        )
    }

    /** Holds under [stateLock]: the borrow still belongs to the live session and its state. */
    internal fun isCurrentClearBorrowLocked(borrow: ActiveDiagnosticBorrow, state: SaeSessionState): Boolean =
        borrow.epoch == sessionEpoch.get() && activeTransport === borrow.transport &&
            borrow.connectionSessionId == currentTransportGeneration && state.generation == borrow.epoch

    /** Mode 04 on the borrow, verified by a Mode 03 read; stored codes are refreshed from it. */
    suspend fun clearStoredDiagnosticCodesMutation(borrow: ActiveDiagnosticBorrow): MutationResult<Mode04ClearResult> {
        val sessionState = SaeSessionState(borrow.epoch)
        val result = withContext(ioDispatcher) {
            ClearStoredCodesExecution(borrow, sessionState, this@ConnectionStateRepository).execute()
        }
        return when (result) {
            is Mode04ExecutionResult.SentAndVerified -> {
                val cleared = result.verification.clearResult
                _dtcCodes.value = (cleared as? Mode04ClearResult.Failed)?.remainingCodes.orEmpty()
                MutationResult.SentAndVerified(cleared)
            }
            is Mode04ExecutionResult.SentButUnverified -> MutationResult.SentButUnverified(result.reason)
            is Mode04ExecutionResult.NotSent -> MutationResult.NotSent(result.reason)
        }
    }

    /** One command on the live transport, polling paused; the raw reply. */
    suspend fun transactOnDemand(command: String): String =
        when (val result = withPollingPaused { borrow ->
            withContext(ioDispatcher) { borrow.transport.transact(command) }
        }) {
            is BorrowResult.Success -> result.value
            BorrowResult.Unavailable -> throw IllegalStateException("No live adapter session")
        }

    suspend fun sendCommand(command: String): String? = runCatching { transactOnDemand(command) }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    /** The drive log may read the odometer once per session unless the user asks again. */
    fun claimAutomaticOdometerReadForDriveLog(userInitiated: Boolean): Boolean = synchronized(stateLock) {
        if (activeTransport == null) return false
        if (userInitiated) return true
        if (odometerReadClaimed) return false
        odometerReadClaimed = true
        true
    }

    /** A write on [generation] may or may not have reached the bus: sessions on it are no longer current. */
    fun invalidateTransportGenerationAfterAmbiguousWrite(generation: Long) {
        synchronized(stateLock) {
            if (activeTransport != null && _connectionGeneration.value == generation) {
                _connectionGeneration.value = generation + 1
            }
        }
    }

    fun hasCurrentNativeBmwTransport(): Boolean = activeTransport is NativeLinkTransport

    /** An ELM session on 11-bit CAN, the route BMW D-CAN telegrams take. */
    fun hasCurrentElmBmwDcanTransport(): Boolean {
        val transport = activeTransport ?: return false
        val protocol = activeProtocol?.trim()?.uppercase(Locale.ROOT)?.replace(" ", "")
        return transport !is NativeLinkTransport && !isCan29BitProtocol(protocol) && protocol !in NON_CAN_PROTOCOL_COMMANDS
    }

    fun emitLiveExchange(request: String, response: String?, ok: Boolean, errorClass: String?, durationMs: Long?) {
        exchangeLog(System.currentTimeMillis(), request, response, ok, "obd", errorClass ?: durationMs?.let { "${it}ms" }?.takeIf { !ok })
    }

    fun exceptionDetail(error: Throwable): String =
        error.message?.takeIf { it.isNotBlank() } ?: error::class.simpleName ?: "error"

    /** Runs one exchange, reports it to [onExchangeTimestamp] and the exchange log. */
    internal fun loggedExchange(
        onExchangeTimestamp: (String, Long) -> Unit,
        source: String,
        command: String,
        block: () -> String,
    ): String {
        val started = monotonicNowMs()
        val response = try {
            block()
        } catch (error: Exception) {
            exchangeLog(System.currentTimeMillis(), command, null, false, source, exceptionDetail(error))
            throw error
        }
        onExchangeTimestamp(command, started)
        exchangeLog(System.currentTimeMillis(), command, response, true, source, null)
        return response
    }

    fun newAcquisitionOwner(): TransportResourceOwner = TransportResourceOwner()

    internal fun handoffAcquisition(owner: TransportResourceOwner, transport: ObdTransport) {
        owner.handoff(transport)
    }

    /** Runs a standalone adapter test; started by the caller. */
    fun launchStandaloneTest(block: suspend () -> Result<ProbeResult>): Deferred<Result<ProbeResult>> =
        scope.async(ioDispatcher, start = CoroutineStart.LAZY) { zenvolor.bt.launchStandaloneTest(block) }

    fun releaseStandaloneTransport(transport: ObdTransport): Boolean =
        runCatching { transport.close() }.isSuccess

    /** Keeps owners that still hold resources or workers, so a later disconnect can close them. */
    fun publishUnresolvedAcquisition(owner: TransportResourceOwner) {
        synchronized(unresolvedAcquisitions) {
            if (owner.hasRetainedResourcesOrWorkers()) unresolvedAcquisitions += owner
            else unresolvedAcquisitions -= owner
        }
    }

    /** Ends the session (if any), closes the transport and waits for [toJoin]. */
    suspend fun disconnectAndJoin(toJoin: List<Job> = emptyList()) {
        endSession(ConnectionState.Disconnected)
        zenvolor.bt.disconnectAndJoin(toJoin)
        synchronized(unresolvedAcquisitions) {
            unresolvedAcquisitions.forEach(TransportResourceOwner::closeRemaining)
            unresolvedAcquisitions.removeAll { !it.hasRetainedResourcesOrWorkers() }
        }
    }

    suspend fun disconnectForPeripheralLoss(
        receipt: LifecycleSessionReceipt,
        failure: ProbeResult,
        toJoin: List<Job>,
    ): Boolean {
        if (receipt.epoch != sessionEpoch.get() || receipt.key != activeKey) return false
        endSession(ConnectionState.Error(failure.userMessage, failure))
        disconnectExactSessionAndJoin(toJoin)
        return true
    }

    internal suspend fun disconnectForCancelledLiveTest(session: LifecycleSessionReceipt, operation: Job): Boolean {
        if (lifecycleSessionReceipt() != session) return false
        endSession(ConnectionState.Disconnected)
        zenvolor.bt.disconnectForCancelledLiveTest(operation)
        return true
    }

    private suspend fun endSession(finalState: ConnectionState) {
        val (transport, jobs) = synchronized(stateLock) {
            val epoch = sessionEpoch.incrementAndGet()
            val transport = activeTransport
            val jobs = listOfNotNull(pollJob, attemptJob)
            activeTransport = null
            activeKey = null
            pollJob = null
            attemptJob = null
            odometerReadClaimed = false
            _state.value = finalState
            _liveValues.value = emptyMap()
            _liveSamples.value = emptyMap()
            _dtcCodes.value = emptyList()
            _adapterProfile.value = null
            _expectedPidCommands.value = emptySet()
            _adapterVoltage.value = null
            _sessionUnsupportedCommands.value = emptySet()
            _vin.value = ""
            _vehicleKey.value = null
            _sessionState.value = ConnectionSessionState(_sessionState.value.connectionSessionId)
            transcriptRecorder.recordState(epoch, finalState::class.simpleName ?: "state")
            transport to jobs
        }
        jobs.forEach { it.cancel() }
        transport?.let { withContext(ioDispatcher) { runCatching { it.close() } } }
        jobs.forEach { if (it !== currentCoroutineContext()[Job]) it.join() }
        if (transport != null) endConnectionSession()
    }

    companion object {
        internal val ioDispatcher = Dispatchers.IO

        /** Runs [block] and, while [active], writes the exchange to the connect transcript. */
        internal fun recorded(
            active: AtomicBoolean,
            recorder: ConnectTranscriptRecorder,
            epoch: Long,
            stage: AtomicReference<String>,
            command: String,
            block: () -> String,
        ): String {
            val response = try {
                block()
            } catch (error: Exception) {
                if (active.get()) recorder.recordExchange(epoch, stage.get(), command, null, error::class.simpleName ?: "error")
                throw error
            }
            if (active.get()) recorder.recordExchange(epoch, stage.get(), command, response, "ok")
            return response
        }
    }

    /** Opens an ordered passive tap on the repository's normalized PID sample bus, if it has one. */
    fun openPassiveTelemetrySamples(): PassivePidTap? = (normalizedPidSampleBus as? NormalizedPidSampleBus)?.openPassiveTap(512, true)
}
