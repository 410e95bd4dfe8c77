/*
 * Connects the app's connection, adapter and session flows to telemetry recorders and queues, and
 * drives their uploads. Construction installs sinks for raw diagnostic exchanges and typed
 * failures, starts a loop that keeps the passive PID tap in step with live consent, and registers
 * a network callback that asks for uploads. Observation work is serialized by observationMutex.
 * Every method that sets installation.networkTransport.selectedNetwork holds uploadMutex and
 * clears the network again in finally. close() detaches the sinks and the callback, then cancels
 * the scope, so nothing scheduled here runs after it.
 */
package zenvolor.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import zenvolor.bt.ConnectionState
import zenvolor.bt.ConnectionStateRepository
import zenvolor.bt.PassivePidTap
import zenvolor.entitlement.AndroidMonotonicClock
import zenvolor.report.DiagnosticEventLog
import zenvolor.ui.modules.ModuleUiState
import java.io.Closeable
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.jsonPrimitive

/**
 * All background work runs in one scope owned by this binding and ends when close() cancels it.
 */
class TelemetryRuntimeBinding(
    context: Context,
    internal val repository: ConnectionStateRepository,
    internal val installation: DebugTelemetryRuntime,
) : Closeable {
    /**
     * The SupervisorJob keeps a failing child, such as one capture or one upload, from cancelling
     * the flush loop, the flow collectors or the timers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards recorder, live queue and passive tap state. It is internal, and the observer and
     * capture objects that are handed this binding can reach it.
     */
    internal val observationMutex = Mutex()
    /**
     * Held around every network exchange, so two operations never overwrite each other's
     * selectedNetwork.
     */
    private val uploadMutex = Mutex()
    internal val recorder = LowVolumeRuntime(context, ClientLowVolumeQueue(installation.client, installation.store))
    internal val liveQueue = ClientLiveSampleQueue(installation.client, installation.store)
    internal val live = LiveSampleRuntime(liveQueue, AndroidMonotonicClock::elapsedRealtimeMillis)
    internal val errors = ErrorTelemetryRuntime(context, installation.client, installation.store)
    private val uplink = AndroidTelemetryUplink(context)
    private var startupTimer: Job? = null
    private var retryTimer: Job? = null
    /**
     * Uploads are held back until 15 s after construction. For example, a request made 4 s in
     * computes a startup delay of 11_000 ms and arms the startup timer instead.
     */
    private val uploadReadyAtMs = SystemClock.elapsedRealtime() + 15_000L
    private var liveVehicleProfileKey: String? = null
    internal var liveAdapterSessionGeneration: Long? = null
    /**
     * Volatile because close() and localAuthorityChanged() read the tap outside observationMutex.
     */
    @Volatile
    private var pidTap: PassivePidTap? = null
    private var pidSampleJob: Job? = null
    internal val enhancedSessionId = TelemetryWire.id()
    internal val enhancedStartMs = SystemClock.elapsedRealtime()
    /**
     * Counts captures in flight. The bridge sink keeps this count at four or below.
     */
    internal val pendingEnhancedCaptures = AtomicInteger(0)
    /**
     * Buffered exchanges for explicit support uploads. This deque is touched only under
     * rawSupportLock. It is cleared when capture consent is lost, after a send, on cancel and on
     * close.
     */
    internal val recentRawSupport = ArrayDeque<Pair<EnhancedRawCapture.Exchange, Long>>()
    internal val rawSupportLock = Object()
    /**
     * Budget of five-minute repair follow-up polls. It starts at 20 only if the stored state
     * already holds repair sources, otherwise at 0.
     */
    private var repairFollowupPolls = if (installation.store.read()?.let { it.repairSources.isNotEmpty() } == true) 20 else 0
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * Any network that becomes available or changes capabilities triggers requestUpload. That
     * method still applies its own startup and connection-state checks.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = requestUpload()

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = requestUpload()
    }

    init {
        // At most four captures are processed at once; further exchanges are dropped.
        EnhancedRawCapture.diagnosticBridgeSink = { command, response ->
            // The counter is raised before the check, so two concurrent callers can never both
            // take the fourth slot; RawSupportCapture releases the slot when it finishes.
            if (pendingEnhancedCaptures.incrementAndGet() <= 4) {
                scope.launch { RawSupportCapture(this@TelemetryRuntimeBinding, command, response).run() }
            } else {
                // Over the limit, the increment is undone so the counter only reflects captures
                // that were actually launched.
                pendingEnhancedCaptures.decrementAndGet()
            }
        }
        // Typed failures are each recorded in their own coroutine, with no cap like the one on raw
        // captures.
        DiagnosticEventLog.setTypedFailureSink { code, component, phase ->
            scope.launch { FailureRecorder(this@TelemetryRuntimeBinding, code, component, phase).run() }
        }
        // Startup tap sync, app-start recording and error recovery run under observationMutex, so
        // observer events cannot interleave with them. The upload request that follows usually
        // falls inside the startup window and arms the timer.
        scope.launch {
            observationMutex.withLock {
                syncPassiveTap()
                recorder.appStart()
                errors.recover()
            }
            requestUpload()
        }
        scope.launch {
            // Runs until the scope is cancelled. Every 2 s it reconciles the tap with consent and
            // flushes live samples. Flush failures are swallowed so the loop survives them.
            while (true) {
                delay(2_000L)
                observationMutex.withLock {
                    syncPassiveTap()
                    runCatching { live.flush(false) }
                }
            }
        }
        // Each collector receives this binding and runs for the lifetime of the scope.
        scope.launch { repository.state.collect(ConnectionObserver(this@TelemetryRuntimeBinding, scope)) }
        scope.launch { repository.adapterProfile.collect(AdapterObserver(this@TelemetryRuntimeBinding, scope)) }
        scope.launch { repository.sessionState.collect(SessionObserver(this@TelemetryRuntimeBinding)) }
        // If registration fails, network changes no longer trigger uploads. Other callers of
        // requestUpload still do.
        runCatching {
            manager?.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                callback,
            )
        }
    }

    suspend fun pilotRegistrationFingerprint(): String = withContext(Dispatchers.IO) {
        installation.client.registrationKeyFingerprint()
    }

    /**
     * Withdrawals are written locally before any network call, so they hold even offline. For
     * example, normal=true with enhanced=false while enhanced opt-in is stored withdraws enhanced
     * first. The result is true only when setConsentAndConfirm returns non-null. A missing
     * network, or any exception from register or consent, gives false.
     */
    suspend fun updatePilotConsent(normal: Boolean, enhanced: Boolean): Boolean = withContext(Dispatchers.IO) {
        uploadMutex.withLock {
            if (normal && !enhanced && installation.store.read()?.localEnhancedOptIn == true) {
                installation.store.withdrawLocally(normal, enhanced)
                localAuthorityChanged()
            }
            if (!normal) {
                installation.store.withdrawLocally(normal, enhanced)
                localAuthorityChanged()
            }
            // A store without an upload network falls back to ANY here.
            val service = uplink.select(installation.store.read()?.uploadNetwork ?: UploadNetwork.ANY)
                ?: return@withLock false
            try {
                installation.networkTransport.selectedNetwork = service
                if (normal) {
                    installation.client.register()
                }
                installation.client.setConsentAndConfirm(normal, enhanced).also { confirmed ->
                    localAuthorityChanged()
                    if (confirmed?.normalAuthorized == true && normal) {
                        requestUpload()
                    }
                }
            } catch (_: Exception) {
                null
            } finally {
                installation.networkTransport.selectedNetwork = null
            } != null
        }
    }

    /**
     * Both opt-ins are withdrawn locally first, so collection stops even when deletion cannot
     * reach the server. The method returns the server's "status" text, or null if no network is
     * selectable, the request is refused or anything throws.
     */
    suspend fun deletePilotTelemetry(): String? = withContext(Dispatchers.IO) {
        uploadMutex.withLock {
            installation.store.withdrawLocally(false, false)
            localAuthorityChanged()
            val service = uplink.select(UploadNetwork.ANY) ?: return@withLock null
            try {
                installation.networkTransport.selectedNetwork = service
                if (installation.client.requestDeletion()) {
                    installation.client.deletionStatus()?.get("status")?.jsonPrimitive?.content
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            } finally {
                installation.networkTransport.selectedNetwork = null
            }
        }
    }

    /**
     * Unlike consent changes, there is no ANY fallback: with no stored upload network the result
     * is null.
     */
    suspend fun eligibleSupportNetwork(): Network? = withContext(Dispatchers.IO) {
        installation.store.read()?.uploadNetwork?.let(uplink::select)
    }

    /**
     * Any failure is reported as an empty list.
     */
    suspend fun recentSupportSessions(): List<String> = withContext(Dispatchers.IO) {
        runCatching { installation.client.recentSupportSessions() }.getOrDefault(emptyList())
    }

    /**
     * The result is null without stored state, a selectable network, normal opt-in or recent
     * sessions. Only the first 20 recent sessions are sent.
     */
    suspend fun repairEvidence(): RepairEvidence? = withContext(Dispatchers.IO) {
        uploadMutex.withLock {
            val state = installation.store.read() ?: return@withLock null
            val service = uplink.select(state.uploadNetwork) ?: return@withLock null
            if (!state.localNormalOptIn || state.recentSessions.isEmpty()) return@withLock null
            try {
                installation.networkTransport.selectedNetwork = service
                installation.client.lookupRepairEvidence(state.recentSessions.take(20))
            } catch (_: Exception) {
                null
            } finally {
                installation.networkTransport.selectedNetwork = null
            }
        }
    }

    /**
     * The outcome is queued locally, and upload is only requested afterwards. True means it was
     * queued, not that it reached the server.
     */
    suspend fun submitRepairOutcome(
        episode: RepairEpisode,
        componentId: Int,
        actionId: Int,
        issueResult: String,
        dtcReturnStatus: String,
    ): Boolean = withContext(Dispatchers.IO) {
        uploadMutex.withLock {
            val state = installation.store.read() ?: return@withLock false
            // The episode's session must still be among recent sessions, and normal consent must
            // be both opted in locally and authorized.
            if (episode.sessionId !in state.recentSessions || !state.localNormalOptIn || !state.normalAuthorized ||
                !state.collectionEnabled || "repair_outcome" in state.disabledCollectors
            ) {
                return@withLock false
            }
            runCatching {
                installation.client.queueRepairAction(
                    episode.vehicleInstanceId,
                    episode.episodeId,
                    componentId,
                    actionId,
                    issueResult,
                    dtcReturnStatus,
                    episode.sessionId,
                )
            }.onSuccess {
                requestUpload()
            }.isSuccess
        }
    }

    /**
     * Runs from requestUpload under uploadMutex with a network selected. A lookup exception
     * propagates to that caller's catch and skips the rest of the upload pass.
     */
    private fun advanceRepairFeedback() {
        val state = installation.store.read() ?: return
        val evidence = installation.client.lookupRepairEvidence(state.recentSessions.take(20)) ?: return
        // Only handles whose session is still recent are considered.
        for (handle in state.repairSources.filter { it.sessionId in state.recentSessions }) {
            val sources = evidence.repairSources.filter {
                it.sessionId == handle.sessionId && it.sourceEventId == handle.sourceEventId &&
                    it.vehicleInstanceId == handle.vehicleInstanceId && it.componentId == handle.componentId &&
                    it.actionId == handle.actionId
            }
            // Zero or several matching server sources on all five fields make the handle
            // ambiguous, so it is skipped.
            val source = sources.singleOrNull() ?: continue
            val observedEpisode = evidence.episodes.any {
                it.episodeId == handle.episodeId && it.vehicleInstanceId == handle.vehicleInstanceId
            }
            // The episode must be known to the server, and feedback still pending in the queue is
            // not stacked upon.
            if (!observedEpisode ||
                handle.feedbackId != null && state.pendingRepair.any { it.feedbackId == handle.feedbackId }
            ) continue
            // At most 32 later scans are referenced, each as a session and event pair.
            val scans = evidence.laterScansFor(handle)
                .take(32)
                .map { it.sessionId to it.eventId }
            // Existing feedback is only resent when later scans changed.
            val scanRefs = scans.map { "${it.first}:${it.second}" }
            // Example: with feedbackId set and confirmedScanRefs ["s1:e1"], scans yielding
            // ["s1:e1"] skip the handle. A new scan "s2:e4" re-queues feedback that supersedes the
            // old id.
            if (handle.feedbackId != null && (scans.isEmpty() || scanRefs == handle.confirmedScanRefs)) continue
            // A failure queueing one handle does not stop the remaining handles.
            runCatching {
                installation.client.queueRepairFeedback(
                    source.artifactId,
                    handle.episodeId,
                    handle.sourceEventId,
                    handle.sessionId,
                    handle.issueResult,
                    handle.dtcReturnStatus,
                    laterScanRefs = scans,
                    supersedesFeedbackId = handle.feedbackId,
                )
            }
        }
        // Sends whatever was just queued, together with earlier retries.
        installation.client.retryRepairFeedback()
    }

    fun recentDetailedDiagnosticCount(): Int = synchronized(rawSupportLock) { recentRawSupport.size }

    /**
     * Sizes only the newest buffered exchange. The result is false without an exchange, stored
     * state, a stored network, a selectable path or a known metered flag. An encoding failure
     * counts as 0 bytes.
     */
    fun detailedDiagnosticMobileDataWarning(): Boolean {
        val exchange = synchronized(rawSupportLock) { recentRawSupport.lastOrNull() } ?: return false
        val state = installation.store.read() ?: return false
        val choice = uplink.selectWithPath(state.uploadNetwork ?: return false) ?: return false
        val metered = choice.second ?: return false
        val encodedBytes = runCatching {
            EnhancedRawCapture.encode(exchange.first, exchange.second).size.toLong()
        }.getOrDefault(0L)
        return TelemetryUplink.warnForLargeExplicitUpload(metered, encodedBytes)
    }

    /**
     * Sends only the newest buffered exchange. A malformed expiresAt throws inside the try,
     * returns false and leaves the buffer intact.
     */
    suspend fun sendDetailedDiagnostics(authorizationId: String, expiresAt: String): Boolean = withContext(Dispatchers.IO) {
        uploadMutex.withLock {
            val exchange = synchronized(rawSupportLock) { recentRawSupport.lastOrNull() } ?: return@withLock false
            val service = installation.store.read()?.uploadNetwork?.let(uplink::select) ?: return@withLock false
            try {
                installation.networkTransport.selectedNetwork = service
                installation.client.register()
                installation.client.queueSupportRawExchange(
                    authorizationId, enhancedSessionId, exchange.first, exchange.second, Instant.parse(expiresAt),
                )
                // The buffer is cleared once the exchange is queued, even if the immediate retry
                // then fails.
                synchronized(rawSupportLock) { recentRawSupport.clear() }
                // True if the retry reports one upload, or if the exchange is still pending in the
                // store for later retries.
                installation.client.retrySupportRaw() == 1 ||
                    installation.store.read()?.pendingSupportRaw?.isNotEmpty() == true
            } catch (_: Exception) {
                false
            } finally {
                installation.networkTransport.selectedNetwork = null
            }
        }
    }

    /**
     * Runs without uploadMutex, so it can be called while a send is in progress.
     */
    fun cancelDetailedDiagnostics() {
        installation.client.cancelSupportRaw()
        synchronized(rawSupportLock) { recentRawSupport.clear() }
    }

    /**
     * There is no catch here: exceptions from the client reach the caller. The finally block still
     * clears the network.
     */
    suspend fun attachSupportSession(authorizationId: String, sessionId: String): Boolean = withContext(Dispatchers.IO) {
        uploadMutex.withLock {
            val service = installation.store.read()?.uploadNetwork?.let(uplink::select) ?: return@withLock false
            try {
                installation.networkTransport.selectedNetwork = service
                installation.client.attachSupportSession(authorizationId, sessionId)
            } finally {
                installation.networkTransport.selectedNetwork = null
            }
        }
    }

    /**
     * Every call site holds observationMutex. Without live authorization it tears down the tap and
     * withdraws live samples. With authorization it opens a tap once. A failed open leaves pidTap
     * null, and the next two-second tick tries again.
     */
    private fun syncPassiveTap() {
        if (!liveQueue.authorized()) {
            pidTap?.close()
            pidTap = null
            pidSampleJob?.cancel()
            live.withdraw()
            return
        }
        if (pidTap != null) {
            return
        }
        pidTap = runCatching { repository.openPassiveTelemetrySamples() }.getOrNull()
            ?.also { tap -> pidSampleJob = scope.launch { syncPassiveTap(tap, scope) } }
    }

    /**
     * Live samples are flushed before the profile key changes. For example, key "A" and profile
     * "B" flush and then store "B", while profile "A" again does not flush. A null profile leaves
     * the key alone.
     */
    fun observeVehicle(profile: VehicleProfile?) {
        scope.launch {
            observationMutex.withLock {
                recorder.appStart()
                recorder.vehicle(profile)
                if (profile != null && liveVehicleProfileKey != profile.profileId) {
                    runCatching { live.flush(false) }
                    liveVehicleProfileKey = profile.profileId
                }
                runCatching { liveQueue.vehicle(profile) }
            }
        }
    }

    /**
     * Recording is deferred to the scope and serialized with other observations.
     */
    fun observeModuleScan(row: ModuleUiState, profile: VehicleProfile?) {
        scope.launch { observationMutex.withLock { recorder.moduleScan(row, profile) } }
    }

    fun observeService(
        moduleRoute: String?,
        profile: VehicleProfile?,
        operationId: Int,
        state: String,
        result: String,
        durationMs: Long,
    ) {
        scope.launch {
            observationMutex.withLock {
                recorder.service(moduleRoute, profile, operationId, state, result, durationMs)
            }
        }
    }

    /**
     * May be called from any thread. The tap is closed and sampling cancelled immediately.
     * syncPassiveTap is then scheduled under the mutex to drop the reference and withdraw live
     * samples.
     */
    fun localAuthorityChanged() {
        scope.launch { errors.recover() }
        if (!EnhancedRawCapture.mayCapture(installation.store.read())) {
            synchronized(rawSupportLock) { recentRawSupport.clear() }
        }
        if (!liveQueue.authorized()) {
            runCatching { pidTap?.close() }
            pidSampleJob?.cancel()
            scope.launch { observationMutex.withLock { syncPassiveTap() } }
        }
    }

    /**
     * Work runs only when something is pending or repair sources are open, and the connection
     * state is Disconnected or Error. Retries tied to normal consent need local normal opt-in.
     * Support raw retries run regardless. Exceptions are swallowed so the rescheduling below still
     * runs.
     */
    fun requestUpload() {
        val startupDelay = uploadReadyAtMs - SystemClock.elapsedRealtime()
        if (startupDelay > 0) {
            // Repeated requests within the startup window share one timer.
            if (startupTimer?.isActive != true) {
                startupTimer = scope.launch { DelayedUpload(startupDelay, this@TelemetryRuntimeBinding)() }
            }
            return
        }
        scope.launch {
            uploadMutex.withLock {
                val state = installation.store.read() ?: return@withLock
                if ((
                        state.pending.isNotEmpty() || state.pendingEnhanced.isNotEmpty() ||
                            state.pendingSupportRaw.isNotEmpty() || state.pendingRepair.isNotEmpty() ||
                            state.repairSources.isNotEmpty()
                        ) &&
                    (repository.state.value is ConnectionState.Disconnected || repository.state.value is ConnectionState.Error)
                ) {
                    uplink.select(state.uploadNetwork)?.let { service ->
                        try {
                            installation.networkTransport.selectedNetwork = service
                            if (state.localNormalOptIn) {
                                // New pending uploads while repair sources are open refill the
                                // follow-up budget to 20.
                                if (installation.client.retryPending() > 0 &&
                                    installation.store.read()?.repairSources?.isNotEmpty() == true
                                ) {
                                    repairFollowupPolls = 20
                                }
                                installation.client.retryEnhanced()
                                advanceRepairFeedback()
                                errors.recover()
                            }
                            installation.client.retrySupportRaw()
                        } catch (_: Exception) {
                        } finally {
                            installation.networkTransport.selectedNetwork = null
                        }
                        // An unparseable nextRetryAt is treated as no retry time.
                        val wait = installation.store.read()?.nextRetryAt?.let { retryAt ->
                            runCatching {
                                Duration.between(Instant.now(), Instant.parse(retryAt)).toMillis()
                            }.getOrNull()
                        }
                        // A server retry time takes precedence over repair polling. For example,
                        // nextRetryAt 90 s ahead gives wait 90000 and replaces any earlier retry
                        // timer.
                        if (wait != null && wait > 0) {
                            retryTimer?.cancel()
                            retryTimer = scope.launch { requestUploadAfterDelay(wait) }
                        } else if (
                            installation.store.read()?.repairSources?.isNotEmpty() == true &&
                            repairFollowupPolls > 0
                        ) {
                            // Each poll spends one unit of budget, so 20 polls at five minutes
                            // cover about 100 minutes after the last refill.
                            repairFollowupPolls -= 1
                            retryTimer?.cancel()
                            retryTimer = scope.launch {
                                // Poll again later while repair sources are still open.
                                delay(300_000)
                                requestUpload()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun close() {
        // The sinks are detached first, so no new captures or failure records are launched during
        // shutdown.
        EnhancedRawCapture.diagnosticBridgeSink = null
        synchronized(rawSupportLock) { recentRawSupport.clear() }
        DiagnosticEventLog.setTypedFailureSink(null)
        CrashTelemetryBridge.disarm()
        runCatching { manager?.unregisterNetworkCallback(callback) }
        runCatching { pidTap?.close() }
        // Cancelled last. This stops the flush loop, the collectors, the timers and any in-flight
        // uploads.
        scope.cancel()
    }
}
