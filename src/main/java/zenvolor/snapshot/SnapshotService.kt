package zenvolor.snapshot

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily

import zenvolor.domain.NormalizedSignal
import zenvolor.domain.VehicleCategory

import java.util.UUID

/**
 * Wires NormalizedSignal + VehicleCategory into a full diagnostic snapshot,
 * including DTC capture and clear-code event recording.
 */
class SnapshotService(
    private val appVersion: String = "0.1.0"
) {
    /** Clear events recorded in this session. */
    private val eventLog = mutableListOf<ClearCodeEvent>()

    /**
     * Capture a full diagnostic snapshot from current system state.
     * @param activeDtcs Confirmed DTCs
     * @param pendingDtcs Pending DTCs
     * @param milOn Whether MIL is currently illuminated
     * @param liveValues Map of NormalizedSignal to current string value for capture
     */
    public fun captureSnapshot(
        activeDtcs: List<String> = emptyList(),
        pendingDtcs: List<String> = emptyList(),
        milOn: Boolean = false,
        liveValues: Map<NormalizedSignal, String> = emptyMap(),
        vehicleCategory: VehicleCategory = VehicleCategory.UNKNOWN,
        vehicleDisplayName: String = "",
        detectedProtocol: DiagnosticProtocolFamily = DiagnosticProtocolFamily.UNKNOWN,
        adapterDisplayName: String = "",
        isVehicleMoving: Boolean = false,
        adapterConnectionType: String = ""
    ): DiagnosticSnapshot {
        // Each call gets a fresh random id and the current wall-clock time. Two captures with
        // identical inputs still differ by id and time. Every other field is stored exactly as the
        // caller passed it.
        return DiagnosticSnapshot(
            snapshotId = UUID.randomUUID().toString(),
            timestampMs = System.currentTimeMillis(),
            appVersion = appVersion,
            vehicleCategory = vehicleCategory,
            vehicleDisplayName = vehicleDisplayName,
            detectedProtocol = detectedProtocol,
            adapterDisplayName = adapterDisplayName,
            activeDtcs = activeDtcs,
            pendingDtcs = pendingDtcs,
            milOn = milOn,
            liveSignalValues = liveValues,
            isVehicleMoving = isVehicleMoving,
            adapterConnectionType = adapterConnectionType
        )
    }

    /**
     * Record a clear-code event.
     */
    public fun recordClearEvent(
        preClear: DiagnosticSnapshot,
        postClear: DiagnosticSnapshot?,
        clearSucceeded: Boolean,
        clearErrorMessage: String? = null,
        remainingDtcs: List<String> = emptyList()
    ): ClearCodeEvent {
        // The event id and timestamp are generated here, separate from the ids and capture times
        // of the pre- and post-clear snapshots. A null postClear is allowed, for example when no
        // follow-up capture was taken.
        val event = ClearCodeEvent(
            eventId = UUID.randomUUID().toString(),
            timestampMs = System.currentTimeMillis(),
            preClearSnapshot = preClear,
            postClearSnapshot = postClear,
            clearSucceeded = clearSucceeded,
            clearErrorMessage = clearErrorMessage,
            remainingDtcsAfterClear = remainingDtcs
        )
        // Failed clears are appended too. The log holds events in memory for this instance only
        // and grows until clearHistory is called.
        eventLog.add(event)
        return event
    }

    /**
     * Get all recorded clear events in this session.
     */
    public fun getEvents(): List<ClearCodeEvent> = eventLog.toList()

    /**
     * Clear the event log.
     */
    public fun clearHistory() {
        // Drops every recorded event. Lists already returned by getEvents are copies, so callers
        // holding them keep their events.
        eventLog.clear()
    }
}
