/*
 * Turns app, vehicle, adapter, connection, module-scan and service observations into low-volume
 * telemetry events and hands them to the queue as numbered, chained batches. Each public entry
 * point first checks queue authorization, builds events through the collector objects and passes
 * them to emit. emit drops values that have not changed, then assigns the session id, sequence
 * number and elapsed offset, and passes the digest of the previous batch so that batches link
 * together. A batch marked terminal closes the session, and the next emit opens a new one at
 * sequence 0.
 */
package zenvolor.telemetry

import android.content.Context
import android.os.SystemClock
import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.connection.TransportType
import com.welrivex.dashobd.diagnostics.ElmResponderEvidence
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import zenvolor.bt.ConnectionState
import zenvolor.ui.modules.ModuleUiState

/**
 * monotonicMs is the injectable clock used for elapsed offsets and connection durations.
 */
class LowVolumeRuntime(
    private val context: Context,
    private val queue: RuntimeLowVolumeQueue,
    private val monotonicMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // This is set only after the environment event is actually queued, so a call that is
    // unauthorized or fails is retried on the next appStart.
    private var appRecorded = false
    private var sessionId: String? = null
    private var sequence = 0
    private var sessionStartMs = 0L
    // This is the last elapsed slot used in the open session; starting at -1 lets
    // coerceAtLeast(lastElapsed + 1) resolve to 0.
    private var lastElapsed = -1L
    // This is the digest returned by the queue for the previous batch of the open session, and it
    // is null at session start.
    private var priorDigest: String? = null
    // lastTransport and observedCan are recorded by adapter so that connection can still report
    // when no transport is given; both are cleared on a terminal state.
    private var lastTransport: TransportType? = null
    private var observedCan = false
    // This is the monotonic time of the last connection event that was queued; 0 means none yet,
    // which gives a duration of 0.
    private var lastTransitionMs = 0L
    // This holds the fingerprint of the last queued event for each emit key and drives
    // deduplication; entries survive across sessions, except connection_health, which is removed
    // on close.
    private val lastValues = LinkedHashMap<String, String>()

    fun appStart() {
        // The environment event is sent with terminate=true, so it forms a one-batch session of
        // its own.
        if (appRecorded || !queue.authorized() || !emit(listOf(LowVolumeCollectors.environment(context)), true)) return
        appRecorded = true
    }

    fun vehicle(profile: VehicleProfile?) {
        if (profile == null || !queue.authorized()) return
        runCatching {
            val events =
                LowVolumeCollectors.vehicle(
                    profile,
                    queue.vehicleId(profile),
                )
            // With no open session the events form a standalone one-batch session; otherwise they
            // join the open session without closing it.
            if (events.isNotEmpty()) emit(events, sessionId == null)
        }
    }

    fun adapter(
        profile: AdapterCapabilityProfile?,
        responder: ElmResponderEvidence,
    ) {
        if (profile == null || !queue.authorized()) return
        runCatching {
            val event =
                LowVolumeCollectors.adapter(
                    profile,
                    responder,
                    queue.adapterId(profile),
                ) ?: return@runCatching
            lastTransport = profile.transportType
            observedCan = true
            emit(listOf(event), sessionId == null)
        }
    }

    fun connection(
        state: ConnectionState,
        transport: TransportType?,
        canMode01: Boolean,
    ) {
        if (!queue.authorized()) return
        val activeTransport = transport ?: lastTransport ?: return
        val now = monotonicMs()
        // For example, a previous event at 10_000 and now at 12_500 gives a duration of 2_500; a
        // backwards clock is clamped to 0.
        val duration = if (lastTransitionMs == 0L) 0L else (now - lastTransitionMs).coerceAtLeast(0L)
        val event =
            LowVolumeCollectors.connection(
                state,
                activeTransport,
                duration,
                if (state is ConnectionState.Reconnecting) 1 else 0,
                if (state is ConnectionState.VehicleLost) 1 else 0,
                canMode01 || observedCan,
            ) ?: return
        // Disconnected and Error reset the transport and CAN memory even when emit returned false,
        // for example because the event was deduplicated.
        val terminal = state is ConnectionState.Disconnected || state is ConnectionState.Error
        // The transition time advances only when the event is queued, so time spent in a
        // suppressed state is counted in the next duration.
        if (emit(listOf(event), terminal)) lastTransitionMs = now
        if (terminal) {
            lastTransport = null
            observedCan = false
        }
    }

    fun moduleScan(
        row: ModuleUiState,
        profile: VehicleProfile?,
    ) {
        if (!queue.authorized()) return
        runCatching {
            // Results are split into batches of at most 64 events, each queued as its own
            // terminating, non-deduplicated batch; 130 events become batches of 64, 64 and 2.
            DiagnosticCollectors.moduleScan(
                row,
                queue.moduleId(
                    profile,
                    listOf(
                        row.module.id,
                        row.module.protocol,
                        row.module.requestAddress,
                        row.module.responseAddress,
                    ).joinToString("|"),
                ),
            ).chunked(64).forEach { emit(it, true, deduplicate = false) }
        }
    }

    fun service(
        moduleRoute: String?,
        profile: VehicleProfile?,
        operationId: Int,
        state: String,
        result: String,
        durationMs: Long,
    ) {
        if (moduleRoute == null || !queue.authorized()) return
        runCatching {
            // Service outcomes skip deduplication, so identical repeated outcomes are each queued.
            emit(
                listOf(
                    DiagnosticCollectors.service(
                        operationId,
                        queue.moduleId(profile, moduleRoute),
                        state,
                        result,
                        durationMs,
                    ),
                ),
                true,
                deduplicate = false,
            )
        }
    }

    private fun emit(
        input: List<LowVolumeEvent>,
        terminate: Boolean,
        deduplicate: Boolean = true,
    ): Boolean {
        if (!queue.authorized()) return false
        // Events with the same key inside one input list are not filtered against each other,
        // because lastValues is updated only after queuing.
        val events = if (deduplicate) input.filter { lastValues[it.emitKey()] != it.emitFingerprint() } else input
        if (events.isEmpty()) return false
        return runCatching {
            // The new id is stored only if the batch does not terminate.
            val session = sessionId ?: TelemetryWire.id()
            val elapsed =
                if (sessionId == null) 0L else (monotonicMs() - sessionStartMs).coerceAtLeast(lastElapsed + 1)
            val digest =
                queue.queue(
                    session,
                    sequence,
                    elapsed,
                    events,
                    priorDigest,
                    terminate,
                )
            // Fingerprints are recorded only after queue returns; if it throws, nothing is
            // recorded and emit returns false.
            events.forEach { lastValues[it.emitKey()] = it.emitFingerprint() }
            if (terminate) {
                sessionId = null
                sequence = 0
                priorDigest = null
                lastElapsed = -1L
                // Removing this key lets the same connection state be reported again in a later
                // session.
                if (events.any { it is LowVolumeEvent.ConnectionHealth }) lastValues.remove("connection_health")
            } else {
                if (sessionId == null) {
                    sessionId = session
                    sessionStartMs = monotonicMs()
                }
                sequence++
                priorDigest = digest
                // Each event in the batch takes one elapsed slot.
                lastElapsed = elapsed + events.size - 1
            }
            true
        }.getOrDefault(false)
    }

    // Vehicle assertions are keyed per attribute, so different attributes don't overwrite each
    // other's fingerprints.
    private fun LowVolumeEvent.emitKey(): String =
        when (this) {
            is LowVolumeEvent.VehicleAssertion -> "vehicle_assertion:$attributeId"
            is LowVolumeEvent.Module, is LowVolumeEvent.DtcScan, is LowVolumeEvent.Service -> collectorId
            else -> collectorId
        }

    // A connection event counts as changed only when one of these five fields differs; any other
    // field it carries is ignored.
    private fun LowVolumeEvent.emitFingerprint(): String =
        when (this) {
            is LowVolumeEvent.ConnectionHealth ->
                listOf(
                    phase,
                    status,
                    transport,
                    protocolId,
                    errorCodeId,
                ).joinToString(":")

            else -> data().toString()
        }
}
