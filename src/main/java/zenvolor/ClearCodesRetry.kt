/*
 * Retries saving evidence for a clear that already succeeded, given its pending
 * CompletedWithoutEvidence outcome. The flow mirrors the first clear: build a coordinator from the
 * same inputs, call retryEvidence, log a failure, then call back.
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
 * Retries evidence persistence for a clear that already completed, notes a failed retry in the
 * diagnostic log, and forwards the result to [onResult].
 */
internal suspend fun retryClearCodesEvidence(
    pending: ClearCodesOutcome.CompletedWithoutEvidence,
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
    // The coordinator is rebuilt from the caller's current state holders.
    val coordinator = buildClearCoordinator(
        clearEventRecorder, repo, unifiedVehicleIdentity, unifiedVehicleProfile,
        freshLiveValues, liveValues, liveAdapterProfile, dtcCodes,
    )
    // The earlier outcome is handed back in, so the retry can act on that clear's pending result.
    val outcome = coordinator.retryEvidence(pending)
    // A failed retry yields the same outcome type, which a caller can pass here again for another
    // attempt.
    if (outcome is ClearCodesOutcome.CompletedWithoutEvidence) {
        // Uses the "clear-codes" tag with a retry-specific message, so a first-time loss and a
        // failed retry can be told apart in the log.
        DiagnosticEventLog.record(
            "clear-codes",
            "HIGH: evidence retry could not save record",
            outcome.reason.toString(),
            ConnectionRepositoryHolder.currentConnectionSessionId(),
        )
    }
    // Called for every outcome, whether or not the retry succeeded.
    onResult(outcome)
}
