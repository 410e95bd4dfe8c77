/*
 * Holds one drive-log session and its UI state for the whole process, and routes samples, scans,
 * evidence and raw exchanges into that session only while the current phase allows them. A session
 * starts through startPreScan followed by runPreScanToRecording (or beginRecording), or directly
 * through start. It then moves to POST_SCAN through beginPostScan and ends through stop, discard
 * or an access-loss freeze. Every piece of mutable state is read and written under this object's
 * monitor. finishOwned detaches the session and parks a Completion so that concurrent stop callers
 * share one save result. Normalized observations and commercial updates reach the session through
 * coroutines launched by bindNormalizedObservations.
 */
package zenvolor.drive

import zenvolor.bt.LivePidDemand
import zenvolor.bt.LivePidDemandSource
import zenvolor.bt.NormalizedPidObservation
import zenvolor.bt.NormalizedPidSample
import zenvolor.diagnostic.snapshot.DiagnosticScanLogEntry
import zenvolor.entitlement.CommercialActionResult
import zenvolor.obd.PidCommand
import zenvolor.obd.PollTier
import zenvolor.ui.drive.DriveLogPhase
import zenvolor.ui.drive.DriveLogUiState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * Recording state holder. Centralizes sample writing for the active drive log
 * session.
 */
object DriveLogRecordingHolder {
    /**
     * Only replaced by initRecorder while no session or completion exists; start and startPreScan
     * return false while it is null.
     */
    private var recorder: DriveLogRecorder? = null

    /**
     * The phase held here gates every record call, so it is both the published UI state and the
     * admission switch for incoming data.
     */
    private val _uiState = MutableStateFlow(DriveLogUiState.idle())
    val uiState: StateFlow<DriveLogUiState> = _uiState.asStateFlow()

    /**
     * Filled from the start config when a session starts, and emptied again by discard,
     * finishOwned and freezeInvalidSession.
     */
    private val _loggingDemands = MutableStateFlow<Set<LivePidDemand>>(emptySet())
    val loggingDemands: StateFlow<Set<LivePidDemand>> = _loggingDemands.asStateFlow()

    // Local allowed-state holder for the active recording session.
    private var session: DriveLogSession? = null
    /**
     * Set by bindNormalizedObservations; while it is null, freezeInvalidSession closes admission
     * but launches no finish, so the frozen session stays attached.
     */
    private var completionScope: CoroutineScope? = null
    private var normalizedBinding: Job? = null
    private var commercialBinding: Job? = null
    /**
     * Non-null from the moment a finish detaches the session until the save result is published;
     * it blocks new starts and lets later stop calls await the same save.
     */
    private var completion: Completion? = null
    private var sessionFastLogging: Boolean = false
    /**
     * Read once per session start to fix sessionEmissionBoundary; the default lets every sequence
     * through.
     */
    private var normalizedBoundary: () -> Long = { Long.MIN_VALUE }
    /**
     * Observations whose emissionSequence is not greater than this are dropped. For example, if
     * the boundary was 41 at start, an observation with sequence 41 is ignored and one with 42 is
     * recorded.
     */
    private var sessionEmissionBoundary: Long = Long.MIN_VALUE

    /**
     * Pairs the detached session with the sample count captured at detachment, so the saved state
     * reports the count as it stood when admission closed.
     */
    private class Completion(
        val active: DriveLogSession,
        val sampleCount: Long
    ) {
        /**
         * Completed exactly once by the first finisher, with SAVED or ERROR; any other caller
         * suspends on it.
         */
        val result = CompletableDeferred<DriveLogUiState>()
    }

    @Synchronized
    fun initRecorder(recorder: DriveLogRecorder) {
        // Swapping the recorder mid-session is refused without signalling the caller.
        if (session != null || completion != null) return
        this.recorder = recorder
    }

    /**
     * Binds the normalized sample flow to the drive-log write path.
     */
    @Synchronized
    internal fun bindNormalizedSamples(
        scope: CoroutineScope,
        samples: Flow<NormalizedPidSample>
    ) {
        // Each sample gets sequence Long.MAX_VALUE and the boundary stays at Long.MIN_VALUE, so
        // the sequence filter passes every sample.
        bindNormalizedObservations(
            scope = scope,
            observations = samples.map {
                NormalizedPidObservation(Long.MAX_VALUE, it)
            },
            emissionBoundary = { Long.MIN_VALUE }
        )
    }

    @Synchronized
    internal fun bindNormalizedObservations(
        scope: CoroutineScope,
        observations: Flow<NormalizedPidObservation>,
        emissionBoundary: () -> Long
    ) {
        // While a previous binding is still active, this returns before touching the scope, the
        // boundary or the commercial watcher.
        if (normalizedBinding?.isActive == true) return
        completionScope = scope
        normalizedBoundary = emissionBoundary
        // Collection runs on the IO dispatcher, and the boundary check and the write happen
        // together under the monitor, so a session swap cannot fall between them.
        normalizedBinding = scope.launch(Dispatchers.IO) {
            observations.collect { observation ->
                synchronized(this@DriveLogRecordingHolder) {
                    if (observation.emissionSequence > sessionEmissionBoundary) {
                        recordNormalizedSample(observation.sample)
                    }
                }
            }
        }

        // Only one commercial watcher lives at a time; a rebind cancels the old one first.
        commercialBinding?.cancel()
        // UNDISPATCHED starts the collector in the calling thread up to its first suspension; the
        // recorder is read once here, so with no recorder nothing is watched.
        commercialBinding = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val activeRecorder = recorder ?: return@launch
            activeRecorder.commercialUpdates?.collect {
                // On each commercial update, invalid sessions are closed through the service
                // first, then the active session is frozen if it no longer accepts data.
                RecentDriveLogServiceHolder.service.closeInvalidSessions()
                synchronized(this@DriveLogRecordingHolder) {
                    val active = session
                    if (active != null && !active.acceptsNewData()) {
                        freezeInvalidSession(active)
                    }
                }
            }
        }
    }

    /**
     * Reading this can freeze the session: currentSessionAllowsData calls freezeInvalidSession
     * when the session stops accepting data.
     */
    val isRecording: Boolean
        get() = synchronized(this) {
            currentSessionAllowsData() &&
                _uiState.value.phase == DriveLogPhase.RECORDING
        }

    /**
     * Like isRecording, a read can trigger a freeze; it is false once the session has lost access.
     */
    val isFastLoggingActive: Boolean
        get() = synchronized(this) {
            currentSessionAllowsData() && sessionFastLogging
        }

    @Synchronized
    fun startPreScan(config: DriveLogStartConfig): Boolean {
        val activeRecorder = recorder ?: return false
        if (session != null || completion != null) return false
        // Any start result other than CommercialActionResult.Completed leaves all state untouched
        // and returns false.
        val started = (activeRecorder.start(config) as? CommercialActionResult.Completed)?.value ?: return false
        session = started
        // The boundary is taken at start, so observations emitted before this session began are
        // not written into it.
        sessionEmissionBoundary = normalizedBoundary()
        sessionFastLogging = config.fastLoggingEnabled
        publishLoggingDemands(config)
        // In PRE_SCAN, recordFrame, recordNormalizedSample and recordRawLive are ignored; only raw
        // scan exchanges are kept, until beginRecording succeeds.
        _uiState.value = DriveLogUiState(
            phase = DriveLogPhase.PRE_SCAN,
            message = if (config.fastLoggingEnabled) "Starting fast logging..." else "Scanning all modules before recording...",
        )
        return true
    }

    /**
     * Runs the pre-drive scan and moves the session into recording, or into a
     * terminal state when it cannot record. Runs under NonCancellable so a
     * started session is never left in PRE_SCAN.
     */
    suspend fun runPreScanToRecording(
        onScanCompleted: (DriveLogModuleScanSnapshot) -> Unit = {},
        scan: suspend () -> DriveLogModuleScanSnapshot,
    ): DriveLogModuleScanSnapshot = withContext(NonCancellable) {
        // The session is captured before the scan so the code can later detect whether it was
        // replaced or ended while the scan ran.
        val active = synchronized(this@DriveLogRecordingHolder) { session }
            ?: return@withContext DriveLogModuleScanSnapshot(DriveLogScanPhase.PRE, "no_active_session")

        // This read may freeze the session; the later acceptsNewData check then routes it into the
        // stop path.
        val result = if (isFastLoggingActive) {
            DriveLogModuleScanSnapshot(DriveLogScanPhase.PRE, DriveLogFastLoggingSkippedStatus)
        } else {
            // The scan runs outside the monitor, so other record calls and a stop can proceed
            // while it suspends.
            scan()
        }
        val ownedStop = synchronized(this@DriveLogRecordingHolder) {
            // If the session changed during the scan, the result is returned without recording it
            // or touching the new state.
            if (session !== active) return@withContext result
            active.recordModuleScan(result)
            try {
                // The callback runs under the monitor, so it must not block for long.
                onScanCompleted(result)
            } catch (_: Throwable) {
                // A failing callback must never prevent the drive-log
                // lifecycle from entering recording or a terminal state.
            }
            // true means this call owns the entitlement-loss finish below; false means the session
            // either entered recording or was discarded.
            if (!active.acceptsNewData()) {
                freezeInvalidSession(active)
                true
            } else {
                // A no_active_session status coming from the scan itself ends the session in ERROR
                // instead of attempting to record.
                if (result.status == "no_active_session") {
                    discard("Connect an adapter before starting a drive log. The required pre-scan could not run.")
                } else if (!beginRecording(result.status)) {
                    // For example, status "failed" with error "timeout" gives the reason
                    // "timeout"; with no error, the reason falls back to "failed".
                    val reason = result.error ?: result.status
                    discard("The pre-drive scan did not complete ($reason). Check the adapter connection and start the drive log again.")
                }
                false
            }
        }
        // finishOwned suspends, so it runs after the monitor is released; freezeInvalidSession may
        // already have started a finish, and finishOwned then joins it.
        if (ownedStop) {
            finishOwned(
                active,
                DriveLogFinishInfo(
                    endedAtMs = System.currentTimeMillis(),
                    endedReason = "entitlement_lost",
                    postScanStatus = result.status
                )
            )
        }
        result
    }

    /**
     * Same gating as startPreScan but goes straight to RECORDING, with no pre-scan and no
     * markRecordingStarted call.
     */
    @Synchronized
    fun start(config: DriveLogStartConfig): Boolean {
        val activeRecorder = recorder ?: return false
        if (session != null || completion != null) return false
        val started = (activeRecorder.start(config) as? CommercialActionResult.Completed)?.value ?: return false
        session = started
        sessionEmissionBoundary = normalizedBoundary()
        sessionFastLogging = config.fastLoggingEnabled
        publishLoggingDemands(config)
        _uiState.value = DriveLogUiState.recording()
        return true
    }

    @Synchronized
    fun recordModuleScan(snapshot: DriveLogModuleScanSnapshot) {
        session?.recordModuleScan(snapshot)
    }

    @Synchronized
    fun recordDiagnosticEvents(events: List<String>) {
        session?.recordDiagnosticEvents(events)
    }

    @Synchronized
    fun recordEvidence(record: DriveLogEvidenceRecord) {
        session?.recordEvidence(record)
    }

    /**
     * The callId comes from scanId, so two entries with the same scanId produce the same callId.
     */
    fun recordDiagnosticScanLogEntry(entry: DiagnosticScanLogEntry) {
        recordEvidence(
            DriveLogEvidenceRecord(
                callId = "oem-scan-log-${entry.scanId}",
                recordType = "oem_diagnostic_scan_log",
                timestampMs = System.currentTimeMillis(),
                phase = "MODULE_SCAN",
                source = "oem_diagnostic_snapshot",
                outcome = "RECORDED",
                scanLogEntry = entry,
            )
        )
    }

    @Synchronized
    fun updateUnavailableSensors(commands: Set<String>) {
        session?.updateUnavailableSensors(commands)
    }

    @Synchronized
    fun recordUnavailablePid(pid: DriveLogUnavailablePid) {
        session?.recordUnavailablePid(pid)
    }

    @Synchronized
    fun recordBookmark(label: String = "User marked event"): Boolean {
        val active = session ?: return false
        // Bookmarks are only taken while RECORDING; a rejected bookmark is treated as access loss
        // and freezes the session.
        if (_uiState.value.phase != DriveLogPhase.RECORDING) return false
        if (!active.recordBookmark(label)) {
            freezeInvalidSession(active)
            return false
        }
        _uiState.value = _uiState.value.copy(message = "Event marked")
        return true
    }

    @Synchronized
    fun beginRecording(
        preScanStatus: String,
        startedAtMs: Long = System.currentTimeMillis(),
    ): Boolean {
        val active = session ?: return false
        // Valid only from PRE_SCAN, so calling it twice or after start() returns false.
        if (_uiState.value.phase != DriveLogPhase.PRE_SCAN) return false
        if (!active.acceptsNewData()) {
            freezeInvalidSession(active)
            return false
        }
        // Accepted statuses are any starting with "complete", plus DriveLogTransportFailureStatus and
        // DriveLogFastLoggingSkippedStatus. Any other status returns false without a state change.
        if (!(preScanStatus.startsWith("complete") ||
                preScanStatus == DriveLogTransportFailureStatus ||
                preScanStatus == DriveLogFastLoggingSkippedStatus)
        ) {
            return false
        }
        // A rejected start mark is treated like lost access, not like a failed scan.
        if (!active.markRecordingStarted(startedAtMs)) {
            freezeInvalidSession(active)
            return false
        }
        _uiState.value = DriveLogUiState.recording().copy(message = "Logging Live!")
        return true
    }

    @Synchronized
    fun beginPostScan(): Boolean {
        val active = session ?: return false
        // POST_SCAN does not close admission in the session, but recordFrame and the normalized
        // and live writers check for RECORDING and stop writing from here on.
        if (_uiState.value.phase != DriveLogPhase.RECORDING) return false
        if (!active.acceptsNewData()) {
            freezeInvalidSession(active)
            return false
        }
        _uiState.value = _uiState.value.copy(
            phase = DriveLogPhase.POST_SCAN,
            message = "Scanning all modules before saving...",
        )
        return true
    }

    /**
     * Clears the session and demands but leaves any in-flight completion alone; the UI ends in
     * ERROR with the given message.
     */
    @Synchronized
    fun discard(message: String) {
        session?.discard()
        session = null
        sessionFastLogging = false
        _loggingDemands.value = emptySet()
        _uiState.value = DriveLogUiState(phase = DriveLogPhase.ERROR, message = message)
    }

    @Synchronized
    fun recordFrame(values: List<DriveLogSampleValue>) {
        val active = session ?: return
        if (_uiState.value.phase != DriveLogPhase.RECORDING) return
        val appended = active.recordSample(
            DriveLogSample(
                timestampMs = System.currentTimeMillis(),
                values = values,
            )
        )
        // A rejected append freezes the session, while the sample count grows only for accepted,
        // non-empty frames.
        if (!appended) freezeInvalidSession(active)
        if (appended && values.isNotEmpty()) {
            _uiState.value = _uiState.value.copy(
                sampleCount = _uiState.value.sampleCount + 1,
            )
        }
    }

    /** Appends a normalized PID value as a single-value sample. */
    @Synchronized
    fun recordNormalizedSample(sample: NormalizedPidSample) {
        val active = session ?: return
        if (_uiState.value.phase != DriveLogPhase.RECORDING) return
        // Uses the sample's own transaction timestamp instead of the wall clock, unlike
        // recordFrame.
        val appended = active.recordSample(DriveLogSample(
            timestampMs = sample.transactionTimestampMs,
            values = listOf(DriveLogSampleValue(sample.command.canonical, sample.name, sample.value, sample.unit, sample.source)),
        ))
        if (appended) {
            _uiState.value = _uiState.value.copy(sampleCount = _uiState.value.sampleCount + 1)
        } else {
            freezeInvalidSession(active)
        }
    }

    @Synchronized
    fun recordNormalizedDrop(timestampMs: Long, count: Long) {
        // Drops are recorded in any phase while a session exists.
        session?.recordNormalizedDrop(timestampMs, count)
    }

    /**
     * Appends a raw live exchange to the active session while recording.
     */
    @Synchronized
    fun recordRawLive(
        request: String,
        response: String?,
        success: Boolean,
        source: String,
        error: String?,
        timestampMs: Long = System.currentTimeMillis(),
    ) {
        val active = session ?: return
        // Live exchanges are kept only while RECORDING; recordRawScan below also accepts PRE_SCAN
        // and POST_SCAN.
        if (_uiState.value.phase != DriveLogPhase.RECORDING) return
        active.recordRawLive(
            DriveLogRawExchange(timestampMs, request, response, success, source, error)
        )
    }

    @Synchronized
    fun recordRawScan(
        request: String,
        response: String?,
        success: Boolean,
        source: String,
        error: String?,
    ) {
        val active = session ?: return
        when (_uiState.value.phase) {
            DriveLogPhase.PRE_SCAN,
            DriveLogPhase.RECORDING,
            DriveLogPhase.POST_SCAN -> active.recordRawScan(
                DriveLogRawExchange(
                    timestampMs = System.currentTimeMillis(),
                    request = request,
                    response = response,
                    success = success,
                    source = source,
                    error = error,
                )
            )
            else -> Unit
        }
    }

    suspend fun stop(info: DriveLogFinishInfo): DriveLogUiState {
        // Falls back to the completing session, so a stop that arrives during a save waits for
        // that same save instead of reporting no session.
        val active = synchronized(this) { session ?: completion?.active }
        if (active == null) {
            val current = _uiState.value
            // With nothing active, an existing SAVED or ERROR state is returned as it is;
            // otherwise an ERROR state is returned without being published.
            return if (
                current.phase == DriveLogPhase.SAVED ||
                current.phase == DriveLogPhase.ERROR
            ) {
                current
            } else {
                DriveLogUiState(phase = DriveLogPhase.ERROR, message = "No active drive log session.")
            }
        }
        return finishOwned(active, info)
    }

    /**
     * The first caller for a session detaches it and performs the save; later callers for the same
     * session await the shared deferred; a caller holding a session that is no longer current gets
     * the current UI state back.
     */
    private suspend fun finishOwned(
        active: DriveLogSession,
        info: DriveLogFinishInfo,
    ): DriveLogUiState {
        var firstCaller = false
        val owned = synchronized(this) {
            completion?.takeIf { it.active === active }
                ?: run {
                    // Non-local return: the whole function returns the current UI state without
                    // waiting.
                    if (session !== active) return _uiState.value
                    firstCaller = true
                    active.closeSampleAdmission()
                    session = null
                    sessionFastLogging = false
                    _loggingDemands.value = emptySet()
                    _uiState.value = _uiState.value.copy(
                        phase = DriveLogPhase.POST_SCAN,
                        message = "Saving admitted drive log...",
                    )
                    // The sample count is frozen here, so samples rejected after detachment cannot
                    // change the reported total.
                    Completion(active, _uiState.value.sampleCount).also {
                        completion = it
                    }
                }
        }
        if (!firstCaller) return owned.result.await()

        // NonCancellable makes sure the deferred is always completed, so awaiting callers cannot
        // hang if the first caller is cancelled.
        return withContext(NonCancellable + Dispatchers.IO) {
            // An exception from finish is turned into null and produces the ERROR state; the
            // message says the data is kept for recovery.
            val file = runCatching { active.finish(info) }.getOrNull()
            val result = file?.let {
                DriveLogUiState.saved(it.file.absolutePath)
                    .copy(sampleCount = owned.sampleCount)
            } ?: DriveLogUiState(
                phase = DriveLogPhase.ERROR,
                sampleCount = owned.sampleCount,
                message = "Drive log could not be saved. Its data is kept for recovery on next launch."
            )
            synchronized(this@DriveLogRecordingHolder) {
                // The result is published only if this completion is still the current one, but
                // the deferred is always completed.
                if (completion === owned) {
                    _uiState.value = result
                    completion = null
                }
                owned.result.complete(result)
            }
            result
        }
    }

    fun setUiState(state: DriveLogUiState) {
        _uiState.value = state
    }

    @Synchronized
    internal fun captureObservationSink(): RecordingObservationSink {
        // The sink is bound to the session current at capture; after that session ends, appends
        // are dropped without error.
        val captured = session
        return RecordingObservationSink { append ->
            synchronized(this@DriveLogRecordingHolder) {
                if (captured == null || session !== captured) return@synchronized
                if (captured.acceptsNewData()) append(captured)
                else freezeInvalidSession(captured)
            }
        }
    }

    @Synchronized
    internal fun captureTransactionPort(): DriveLogBoundaryTransactionPort {
        val captured = session
        return object : DriveLogBoundaryTransactionPort {
            /**
             * Runs the action under the monitor only while the captured session is still current,
             * and otherwise returns the fallback.
             */
            private fun <T> owned(fallback: T, action: () -> T): T {
                var result = fallback
                synchronized(this@DriveLogRecordingHolder) {
                    if (captured != null && session === captured) result = action()
                }
                return result
            }

            override fun isCurrentSession(): Boolean = owned(false) { true }
            /**
             * Sessions cannot be started through this port; it always returns false.
             */
            override fun startPreScan(config: DriveLogStartConfig): Boolean = false
            override fun recordModuleScan(snapshot: DriveLogModuleScanSnapshot) = owned(Unit) {
                captured!!.recordModuleScan(snapshot)
            }
            override fun beginRecording(status: String): Boolean = owned(false) {
                this@DriveLogRecordingHolder.beginRecording(status)
            }
            override fun discardPreScan() = owned(Unit) {
                discard("The pre-drive scan did not complete.")
            }
            override fun beginPostScan(): Boolean = owned(false) {
                this@DriveLogRecordingHolder.beginPostScan()
            }
            override suspend fun stop(info: DriveLogFinishInfo) {
                // Delegates without a currentness check; finishOwned itself returns the current
                // state when the captured session is no longer current.
                if (captured != null) finishOwned(captured, info)
            }
        }
    }

    @Synchronized
    private fun freezeInvalidSession(active: DriveLogSession) {
        // Freezing a session that is no longer current does nothing, so repeated triggers for the
        // same session are harmless.
        if (session !== active) return
        active.closeSampleAdmission()
        sessionFastLogging = false
        _loggingDemands.value = emptySet()
        _uiState.value = _uiState.value.copy(
            phase = DriveLogPhase.POST_SCAN,
            message = "Saving admitted data after access loss..."
        )
        // Started UNDISPATCHED in this thread, finishOwned re-enters the already-held monitor,
        // detaches the session and sets the completion before this call returns; only the save
        // itself runs later on IO.
        completionScope?.launch(start = CoroutineStart.UNDISPATCHED) {
            finishOwned(
                active,
                DriveLogFinishInfo(
                    endedAtMs = System.currentTimeMillis(),
                    endedReason = "entitlement_lost",
                    postScanStatus = "not_attempted"
                )
            )
        }
    }

    /**
     * Callers hold the monitor; a session without access is frozen as a side effect.
     */
    private fun currentSessionAllowsData(): Boolean {
        val active = session ?: return false
        if (active.acceptsNewData()) return true
        freezeInvalidSession(active)
        return false
    }

    // Publishes polling demands for the exposed sensors, or for the visible
    // and extra PIDs when no sensors are exposed. Unparsable commands are skipped.
    private fun publishLoggingDemands(config: DriveLogStartConfig) {
        // For example, with no exposed sensors, visible PIDs [A] and extra PIDs [B] give two
        // demands, each at PollTier.MEDIUM from the DRIVE_LOG source; toSet then drops equal
        // demands.
        val commands = when {
            config.exposedSensors.isNotEmpty() ->
                config.exposedSensors.map { it.command }
            else -> config.visiblePids + config.extraPids
        }
        _loggingDemands.value = commands
            .mapNotNull { command -> runCatching { PidCommand.from(command) }.getOrNull() }
            .map { command ->
                LivePidDemand(
                    command = command,
                    requestedTier = PollTier.MEDIUM,
                    source = LivePidDemandSource.DRIVE_LOG,
                )
            }
            .toSet()
    }
}
