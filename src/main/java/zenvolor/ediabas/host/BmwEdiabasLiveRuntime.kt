/*
 * Adapts an EDIABAS host client into the BMW diagnostic runtime, serving layer jobs, live value
 * reads, DTC reads, and DTC clears with a same-target reread. Each entry point resolves an
 * approved job or binding through the injected lookups and checks that the host is still connected
 * on the creation generation. It then calls prepareSession, which, under a mutex, mirrors the host
 * corpus and opens a host session once per corpus fingerprint. Requests go through executeCurrent,
 * which discards any result if the host generation moved during the call. Host results are then
 * mapped to each caller's own result type: stale generation, unavailable host and unknown outcome
 * become lost transport, or an uncertain ack for clears.
 */
package zenvolor.ediabas.host

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus

import zenvolor.diagnostic.BmwEdiabasClearAck
import zenvolor.diagnostic.BmwEdiabasClearBinding
import zenvolor.diagnostic.BmwEdiabasClearExecutor
import zenvolor.diagnostic.ModuleReread
import zenvolor.diagnostic.layers.BmwEdiabasDtcReadResult
import zenvolor.diagnostic.layers.BmwEdiabasLiveReadResult
import zenvolor.diagnostic.layers.BmwEdiabasRuntime

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * BMW runtime backed by the EDIABAS host.
 *
 * The generation captured here never changes: layers, DTC scans, clears, and
 * same-target rereads all belong to one live host generation.  Once the host generation changes,
 * the host counts as unavailable and later requests are refused as lost transport.
 */
internal class BmwEdiabasLiveRuntime(
    private val host: EdiabasHostClient,
    private val ecuDataDirectory: () -> String,
    private val ensureHostCorpus: suspend (EdiabasHostClient) -> EdiabasHostCorpusAccess = { client ->
        EdiabasHostCorpusAccess.Ready(ecuDataDirectory(), "test-local-corpus")
    },
    private val currentCorpusFingerprint: () -> String? = { "test-local-corpus" },
    private val approvedReadOnlyJob: (LayerExecutionContext) -> EdiabasApprovedReadOnlyJob?,
    private val approvedLiveBinding: (Set<String>) -> EdiabasApprovedLiveBinding? = { null },
    private val approvedDtcBinding: (String) -> EdiabasApprovedDtcBinding? = { null },
    private val approvedClearBinding: (String) -> BmwEdiabasClearBinding? = { null },
    private val generationAtCreation: Long = host.currentGeneration(),
) : BmwEdiabasRuntime {

    // Serializes prepareSession so that corpus mirroring and the session open never run
    // concurrently for this runtime; the two fields below are read and written only while it is
    // held.
    private val sessionMutex = Mutex()
    // Fingerprint of the corpus for which the host last accepted an open request; it is set only
    // on Accepted, so a failed open is retried on the next prepareSession call.
    private var openedHostFingerprint: String? = null
    // Last Ready corpus for which preparation fully succeeded; while it is null, or its
    // fingerprint differs from currentCorpusFingerprint(), ensureHostCorpus is called again.
    private var mirroredHostCorpus: EdiabasHostCorpusAccess.Ready? = null

    // Requires both the unchanged generation and a CONNECTED state, so a host that reconnected
    // under a new generation still reports unavailable here.
    override fun hostIsAvailable(): Boolean =
        host.currentGeneration() == generationAtCreation &&
            host.state == EdiabasHostClientState.CONNECTED

    // A null job from the approval lookup becomes INTEGRATION_DATA_MISSING, but only after
    // executeApproved's availability check, so a lost host is reported first.
    override suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult =
        executeApproved(approvedReadOnlyJob(context))

    // Checks the generation both before and after the host call. For example, a runtime created at
    // 7 whose host moves to 8 while the request is in flight returns StaleGeneration(7, 8) instead
    // of the host's result.
    private suspend fun executeCurrent(request: EdiabasHostRequest): EdiabasHostResult {
        val entryGeneration = host.currentGeneration()
        if (entryGeneration != generationAtCreation) {
            return EdiabasHostResult.StaleGeneration(generationAtCreation, entryGeneration)
        }
        val result = host.execute(request)
        val exitGeneration = host.currentGeneration()
        return if (exitGeneration == generationAtCreation) {
            result
        } else {
            EdiabasHostResult.StaleGeneration(generationAtCreation, exitGeneration)
        }
    }

    /**
     * Under the session lock, makes sure the host corpus matches the current fingerprint and opens
     * a host session once per corpus fingerprint.
     */
    private suspend fun prepareSession(): PreparedSession {
        // Fast rejection before waiting on the mutex; the same check is repeated inside the lock
        // because the host may change while this coroutine waits.
        if (host.currentGeneration() != generationAtCreation || !hostIsAvailable()) return PreparedSession.TransportLost
        return sessionMutex.withLock {
            if (host.currentGeneration() != generationAtCreation || !hostIsAvailable()) return@withLock PreparedSession.TransportLost
            val currentCorpus = mirroredHostCorpus
            // The mirrored corpus is reused only while its fingerprint matches the current one;
            // otherwise ensureHostCorpus may install or refresh data on the host.
            val hostCorpus = if (currentCorpus == null || currentCorpus.corpusFingerprint != currentCorpusFingerprint()) {
                ensureHostCorpus(host)
            } else {
                currentCorpus // Reuse the mirrored corpus while its fingerprint is current.
            }
            when (hostCorpus) {
                is EdiabasHostCorpusAccess.Unavailable -> return@withLock PreparedSession.Unavailable
                is EdiabasHostCorpusAccess.TransportLost -> return@withLock PreparedSession.TransportLost
                is EdiabasHostCorpusAccess.Ready -> Unit
            }
            // ensureHostCorpus can suspend, so generation and connection are checked again before
            // a session is opened on the host.
            if (host.currentGeneration() != generationAtCreation || !hostIsAvailable()) return@withLock PreparedSession.TransportLost

            // The session id follows the captured generation. For example, generation 7 gives
            // "zenvolor-bmw-7".
            val descriptor = EdiabasHostSessionDescriptor(
                sessionId = "zenvolor-bmw-$generationAtCreation",
                generation = generationAtCreation,
                vendor = EdiabasVendor.BMW,
                provenTransport = EdiabasProvenTransport.BMW_DCAN,
                ecuDataDirectory = hostCorpus.hostEcuDirectory,
            )
            // An open request is sent only when the corpus fingerprint changed since the last
            // accepted open. Stale, unavailable or unknown results count as lost transport; any
            // other non-accepted result makes the data unavailable.
            if (openedHostFingerprint != hostCorpus.corpusFingerprint) {
                when (val opened = executeCurrent(EdiabasHostRequest.open(descriptor))) {
                    is EdiabasHostResult.Accepted -> openedHostFingerprint = hostCorpus.corpusFingerprint
                    is EdiabasHostResult.StaleGeneration,
                    is EdiabasHostResult.HostUnavailable,
                    is EdiabasHostResult.OutcomeUnknown -> return@withLock PreparedSession.TransportLost
                    else -> return@withLock PreparedSession.Unavailable
                }
            }
            // Recorded only after the corpus is Ready and the session is open, so an early return
            // leaves the previous mirror in place.
            mirroredHostCorpus = hostCorpus
            PreparedSession.Ready(descriptor)
        }
    }

    /** Host-backed executor for already approved BMW layer jobs. */
    suspend fun executeApproved(approved: EdiabasApprovedReadOnlyJob?): DiagnosticLayerResult {
        // Availability is checked before the job is examined, so a lost host wins over a missing
        // job.
        if (host.currentGeneration() != generationAtCreation || !hostIsAvailable()) {
            return DiagnosticLayerResult(LayerOutcomeStatus.TRANSPORT_LOST)
        }
        val job = approved ?: return DiagnosticLayerResult(LayerOutcomeStatus.INTEGRATION_DATA_MISSING)
        val session = when (val prepared = prepareSession()) {
            is PreparedSession.Ready -> prepared.session
            PreparedSession.Unavailable -> return DiagnosticLayerResult(LayerOutcomeStatus.INTEGRATION_DATA_MISSING)
            PreparedSession.TransportLost -> return DiagnosticLayerResult(LayerOutcomeStatus.TRANSPORT_LOST)
        }

        val result = executeCurrent(
            EdiabasHostRequest.readOnly(
                descriptor = session,
                sgbd = job.sgbd,
                job = job.job,
                arguments = job.arguments,
            ),
        )
        // Accepted counts as COMPLETED just like ReadOnlyCompleted. Rejections other than the two
        // codes below, and DataInstalled, become NO_DATA.
        return when (result) {
            is EdiabasHostResult.ReadOnlyCompleted -> DiagnosticLayerResult(LayerOutcomeStatus.COMPLETED)
            EdiabasHostResult.Accepted -> DiagnosticLayerResult(LayerOutcomeStatus.COMPLETED)
            is EdiabasHostResult.StaleGeneration,
            is EdiabasHostResult.HostUnavailable,
            is EdiabasHostResult.OutcomeUnknown -> DiagnosticLayerResult(LayerOutcomeStatus.TRANSPORT_LOST)
            is EdiabasHostResult.Rejected -> when (result.code) {
                EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE -> DiagnosticLayerResult(LayerOutcomeStatus.INTEGRATION_DATA_MISSING)
                EdiabasHostErrorCode.TRANSPORT_BRIDGE_NOT_BOUND -> DiagnosticLayerResult(LayerOutcomeStatus.TRANSPORT_LOST)
                else -> DiagnosticLayerResult(LayerOutcomeStatus.NO_DATA)
            }
            is EdiabasHostResult.DataInstalled -> DiagnosticLayerResult(LayerOutcomeStatus.NO_DATA)
        }
    }

    // Unlike executeApproved, the binding and authorization checks come before the availability
    // check, so a missing binding reports Unavailable even when the host is gone.
    override suspend fun readLiveValues(requestedCommands: Set<String>): BmwEdiabasLiveReadResult {
        val binding = approvedLiveBinding(requestedCommands)
            ?: return BmwEdiabasLiveReadResult.Unavailable
        // Only commands that the binding maps and that the caller requested are authorized. For
        // example, a binding mapping fields A to rpm and B to temp, asked for {rpm, speed}, yields
        // {rpm}.
        val authorized = binding.commandByResultField.values.intersect(requestedCommands)
        if (authorized.isEmpty()) return BmwEdiabasLiveReadResult.Unavailable
        if (host.currentGeneration() != generationAtCreation || !hostIsAvailable()) return BmwEdiabasLiveReadResult.TransportLost
        val session = when (val prepared = prepareSession()) {
            is PreparedSession.Ready -> prepared.session
            PreparedSession.Unavailable -> return BmwEdiabasLiveReadResult.Unavailable
            PreparedSession.TransportLost -> return BmwEdiabasLiveReadResult.TransportLost
        }
        val result = executeCurrent(
            EdiabasHostRequest.readOnly(
                descriptor = session,
                sgbd = binding.job.sgbd,
                job = binding.job.job,
                arguments = binding.job.arguments,
            ),
        )
        // Fields whose command is not authorized are dropped, and so are fields that normalize to
        // null. attemptedCommands still lists every authorized command, even when it has no
        // value.
        return when (result) {
            is EdiabasHostResult.ReadOnlyCompleted -> BmwEdiabasLiveReadResult.Completed(
                values = result.resultSets.flatMap { it.fields }.mapNotNull { field ->
                    binding.commandByResultField[field.name]
                        ?.takeIf(authorized::contains)
                        ?.let { command -> command to binding.normalize(field.name, field.value) }
                        ?.takeIf { it.second != null }
                }.associate { it.first to it.second!! },
                attemptedCommands = authorized,
            )
            is EdiabasHostResult.StaleGeneration,
            is EdiabasHostResult.HostUnavailable,
            is EdiabasHostResult.OutcomeUnknown -> BmwEdiabasLiveReadResult.TransportLost
            is EdiabasHostResult.Rejected -> when (result.code) {
                // Other rejection codes, and Accepted or DataInstalled, still produce Completed
                // with no values but the full authorized set, so callers see the commands as
                // attempted.
                EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE -> BmwEdiabasLiveReadResult.Unavailable
                EdiabasHostErrorCode.TRANSPORT_BRIDGE_NOT_BOUND -> BmwEdiabasLiveReadResult.TransportLost
                else -> BmwEdiabasLiveReadResult.Completed(values = emptyMap(), attemptedCommands = authorized)
            }
            is EdiabasHostResult.Accepted,
            is EdiabasHostResult.DataInstalled -> BmwEdiabasLiveReadResult.Completed(
                values = emptyMap(),
                attemptedCommands = authorized,
            )
        }
    }

    // A null moduleId, or one without an approved DTC binding, is Unavailable before the host is
    // consulted.
    override suspend fun readDtcs(moduleId: String?): BmwEdiabasDtcReadResult {
        val binding = moduleId?.let(approvedDtcBinding) ?: return BmwEdiabasDtcReadResult.Unavailable
        if (host.currentGeneration() != generationAtCreation || !hostIsAvailable()) return BmwEdiabasDtcReadResult.TransportLost
        val session = when (val prepared = prepareSession()) {
            is PreparedSession.Ready -> prepared.session
            PreparedSession.Unavailable -> return BmwEdiabasDtcReadResult.Unavailable
            PreparedSession.TransportLost -> return BmwEdiabasDtcReadResult.TransportLost
        }
        // On success, each result set is projected through the binding and sets it projects to
        // null are dropped from the fault list.
        return when (
            val result = executeCurrent(
                EdiabasHostRequest.readOnly(
                    descriptor = session,
                    sgbd = binding.job.sgbd,
                    job = binding.job.job,
                    arguments = binding.job.arguments,
                ),
            )
        ) {
            is EdiabasHostResult.ReadOnlyCompleted -> BmwEdiabasDtcReadResult.Completed(
                faults = result.resultSets.mapNotNull(binding::project),
            )
            is EdiabasHostResult.StaleGeneration,
            is EdiabasHostResult.HostUnavailable,
            is EdiabasHostResult.OutcomeUnknown -> BmwEdiabasDtcReadResult.TransportLost
            is EdiabasHostResult.Rejected -> when (result.code) {
                // Unlike the live-read path, rejections with any other code are reported as
                // Unavailable rather than as an empty completion.
                EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE -> BmwEdiabasDtcReadResult.Unavailable
                EdiabasHostErrorCode.TRANSPORT_BRIDGE_NOT_BOUND -> BmwEdiabasDtcReadResult.TransportLost
                else -> BmwEdiabasDtcReadResult.Unavailable
            }
            is EdiabasHostResult.Accepted,
            is EdiabasHostResult.DataInstalled -> BmwEdiabasDtcReadResult.Completed(faults = emptyList())
        }
    }

    // Returns whatever the approval lookup currently holds; clear later compares its binding
    // against this same lookup.
    override fun clearBindingFor(moduleId: String): BmwEdiabasClearBinding? = approvedClearBinding(moduleId)

    // Each call returns a new executor object, but all of them share this runtime's generation,
    // mutex and session state.
    override fun clearExecutor(): BmwEdiabasClearExecutor = object : BmwEdiabasClearExecutor {
        override suspend fun clear(binding: BmwEdiabasClearBinding): BmwEdiabasClearAck {
            // The binding must equal the one currently approved for its module. A binding that was
            // replaced or never installed is rejected before the host is touched.
            if (approvedClearBinding(binding.moduleId) != binding) {
                return BmwEdiabasClearAck.Rejected("No matching approved BMW EDIABAS clear binding is installed.")
            }
            // Losing the host before the clear is reported as Uncertain rather than Rejected, the
            // same as the transport-lost cases after the request.
            if (host.currentGeneration() != generationAtCreation || !hostIsAvailable()) {
                return BmwEdiabasClearAck.Uncertain("BMW EDIABAS host authority was lost before the clear could run.")
            }
            val session = when (val prepared = prepareSession()) {
                is PreparedSession.Ready -> prepared.session
                PreparedSession.Unavailable -> return BmwEdiabasClearAck.Rejected("BMW EDIABAS data is unavailable.")
                PreparedSession.TransportLost -> return BmwEdiabasClearAck.Uncertain("BMW EDIABAS host authority was lost before the clear could run.")
            }
            // Only ReadOnlyCompleted or Accepted confirm the clear. A host rejection becomes
            // Uncertain with the host detail, and only an unexpected DataInstalled reply is
            // Rejected.
            return when (
                val result = executeCurrent(
                    EdiabasHostRequest.approvedDestructive(
                        descriptor = session,
                        operation = EdiabasApprovedDestructiveOperation.BMW_DTC_CLEAR,
                        moduleId = binding.moduleId,
                        sgbd = binding.ecu,
                        job = binding.clearJob,
                    ),
                )
            ) {
                is EdiabasHostResult.ReadOnlyCompleted,
                EdiabasHostResult.Accepted -> BmwEdiabasClearAck.Accepted
                is EdiabasHostResult.StaleGeneration,
                is EdiabasHostResult.HostUnavailable -> BmwEdiabasClearAck.Uncertain("BMW EDIABAS host authority was lost while clearing.")
                is EdiabasHostResult.OutcomeUnknown -> BmwEdiabasClearAck.Uncertain(result.detail)
                is EdiabasHostResult.Rejected -> BmwEdiabasClearAck.Uncertain("BMW EDIABAS clear could not be verified: ${result.detail}")
                is EdiabasHostResult.DataInstalled -> BmwEdiabasClearAck.Rejected("Unexpected EDIABAS data-install response.")
            }
        }

        // Rereads through readDtcs with the cleared binding's module, so it goes through the same
        // approval, generation and session checks; only fault codes are kept.
        override suspend fun reread(binding: BmwEdiabasClearBinding): ModuleReread =
            when (val result = readDtcs(binding.moduleId)) {
                is BmwEdiabasDtcReadResult.Completed -> ModuleReread.Valid(result.faults.map { fault -> fault.code })
                BmwEdiabasDtcReadResult.Unavailable -> ModuleReread.Invalid("BMW EDIABAS same-target reread is unavailable.")
                BmwEdiabasDtcReadResult.TransportLost -> ModuleReread.Invalid("BMW EDIABAS transport was lost before same-target reread.")
            }
    }

    // Outcome of prepareSession: Ready carries the descriptor used for every request in that call.
    // Unavailable and TransportLost are translated by each caller into its own result type.
    private sealed interface PreparedSession {
        data class Ready(val session: EdiabasHostSessionDescriptor) : PreparedSession
        data object Unavailable : PreparedSession
        data object TransportLost : PreparedSession
    }
}
