/*
 * Assembles the clear-codes coordinator from anonymous adapters over Compose State holders. Each
 * adapter reads its State's value when the engine calls it, not when the coordinator is built, so
 * the guard and the snapshots see the codes, live values and adapter profile as they are at clear
 * time. The file-wide unchecked-cast suppression covers the casts to BorrowResult<T>.
 */
@file:Suppress("UNCHECKED_CAST")

package zenvolor

import androidx.compose.runtime.State

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

import zenvolor.bt.BorrowResult
import zenvolor.bt.ConnectionStateRepository
import zenvolor.diagnostic.ClearCodesCoordinator
import zenvolor.diagnostic.ClearCodesEventRecorder
import zenvolor.diagnostic.ClearCodesSnapshotReader
import zenvolor.diagnostic.ClearCodesTransport
import zenvolor.diagnostic.DestructiveOperationCoordinator
import zenvolor.diagnostic.DestructiveOperationGuard
import zenvolor.diagnostic.DestructiveOperationRequest
import zenvolor.diagnostic.DiagnosticSessionBorrower
import zenvolor.diagnostic.GuardDecision
import zenvolor.diagnostic.NormalizedSignalValueStore
import zenvolor.obd.Mode04ClearResult
import zenvolor.safety.MovementGate
import zenvolor.snapshot.DiagnosticSnapshot
import zenvolor.snapshot.SnapshotServiceHolder
import zenvolor.snapshot.liveDiagnosticMetadata

/**
 * A clear-codes coordinator over the live connection: the clear runs on the repository's borrowed
 * transport with polling paused, the movement gate (fresh speed) guards it, the evidence snapshots
 * are taken from the stored codes, live values, vehicle and adapter, and clear events go to
 * [clearEventRecorder].
 */
internal fun buildClearCoordinator(
    clearEventRecorder: ClearCodesEventRecorder,
    repo: ConnectionStateRepository,
    unifiedVehicleIdentity: VehicleIdentityState,
    unifiedVehicleProfile: VehicleProfile,
    freshLiveValues: State<Map<String, String>>,
    liveValues: State<Map<String, String>>,
    liveAdapterProfile: State<AdapterCapabilityProfile>,
    dtcCodes: State<List<String>>,
): ClearCodesCoordinator = ClearCodesCoordinator(
    engine = DestructiveOperationCoordinator(
        sessionBorrower = object : DiagnosticSessionBorrower<ClearCodesTransport> {
            // The block is wrapped together with repo in ExclusiveSessionBlock and runs under
            // withPollingPaused. The cast of that result is unchecked, so T is not verified at
            // runtime.
            override suspend fun <T> withExclusiveSession(block: suspend (ClearCodesTransport) -> T): BorrowResult<T> =
                repo.withPollingPaused(ExclusiveSessionBlock(block, repo)) as BorrowResult<T>
        },
        safetyGuard = object : DestructiveOperationGuard {
            // Evaluated for each request, and only against fresh live values. A Blocked decision
            // carries the gate's reason text; every other case is Approved.
            override fun evaluate(request: DestructiveOperationRequest): GuardDecision =
                if (MovementGate.isMovingFromLive(freshLiveValues.value)) GuardDecision.Blocked(MovementGate.blockedReason())
                else GuardDecision.Approved
        },
    ),
    snapshotReader = object : ClearCodesSnapshotReader {
        // The before snapshot uses the repository's stored codes as they are at the moment of
        // capture.
        override fun captureBefore(): DiagnosticSnapshot = capture(dtcCodes.value)

        // As in applyClearResult, the post-clear codes come from the verdict, not a new read.
        override fun captureAfter(clearResult: Mode04ClearResult): DiagnosticSnapshot =
            capture((clearResult as? Mode04ClearResult.Failed)?.remainingCodes.orEmpty())

        // Shared by both snapshots, so before and after each read the identity, profile, adapter
        // and live values at their own capture time.
        private fun capture(codes: List<String>): DiagnosticSnapshot {
            // Reading the adapter profile's value here needs a non-null profile, which is why the
            // caller passes a State<AdapterCapabilityProfile>.
            val metadata = liveDiagnosticMetadata(unifiedVehicleIdentity, unifiedVehicleProfile, liveAdapterProfile.value)
            // Each capture normalizes the values through a new NormalizedSignalValueStore. Its
            // movement flag looks at all live values, while the guard looks only at the fresh
            // subset.
            return SnapshotServiceHolder.service.captureSnapshot(
                activeDtcs = codes,
                liveValues = NormalizedSignalValueStore().apply { update(liveValues.value) }.allValues(),
                vehicleDisplayName = metadata.vehicleDisplayName,
                adapterDisplayName = metadata.adapterDisplayName,
                isVehicleMoving = MovementGate.isMovingFromLive(liveValues.value),
                adapterConnectionType = metadata.adapterConnectionType,
            )
        }
    },
    eventRecorder = clearEventRecorder,
)
