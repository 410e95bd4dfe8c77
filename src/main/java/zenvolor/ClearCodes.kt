/*
 * Runs a trouble-code clear and hands its outcome to the caller. A coordinator is assembled from
 * the connection repository, the vehicle identity and profile, and the live Compose state holders,
 * and then executed. A clear that finished without saved evidence is also written to the shared
 * diagnostic log before the callback runs.
 */
package zenvolor

import androidx.compose.runtime.State

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionStateRepository
import zenvolor.diagnostic.ClearCodesEventRecorder
import zenvolor.diagnostic.ClearCodesOutcome
import zenvolor.report.DiagnosticEventLog

/**
 * Builds a clear-codes coordinator, executes a clear, notes a clear that completed without saved
 * evidence in the diagnostic log, and forwards the result to [onResult].
 */
internal suspend fun runClearCodes(
    onResult: (ClearCodesOutcome) -> Unit,
    clearEventRecorder: ClearCodesEventRecorder,
    repo: ConnectionStateRepository,
    unifiedVehicleIdentity: VehicleIdentityState,
    unifiedVehicleProfile: VehicleProfile,
    freshLiveValues: State<Map<String, String>>,
    liveValues: State<Map<String, String>>,
    liveAdapterProfile: State<AdapterCapabilityProfile>,
    dtcCodes: State<List<String>>,
) {
    // The State holders are passed through as holders rather than as their current values.
    val coordinator = buildClearCoordinator(
        clearEventRecorder, repo, unifiedVehicleIdentity, unifiedVehicleProfile,
        freshLiveValues, liveValues, liveAdapterProfile, dtcCodes,
    )
    // This suspends until the coordinator returns an outcome; if it throws, nothing is logged and
    // onResult is not called.
    val outcome = coordinator.execute()
    // Only this outcome is logged here; every other outcome goes straight to the callback.
    if (outcome is ClearCodesOutcome.CompletedWithoutEvidence) {
        // The entry is tagged "clear-codes", carries the reason's string form, and uses the
        // connection session id read at this moment.
        DiagnosticEventLog.record(
            "clear-codes",
            "HIGH: clear verified but evidence was not saved",
            outcome.reason.toString(),
            ConnectionRepositoryHolder.currentConnectionSessionId(),
        )
    }
    // Runs after any logging, so the caller always sees an outcome whose log entry already exists.
    onResult(outcome)
}
