@file:Suppress("UNCHECKED_CAST")

package zenvolor

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.logging.DtcSnapshot
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import com.welrivex.dashobd.vehicle.VehicleProfileRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionStateRepository
import zenvolor.diagnostic.ClearCodesEventRecorder
import zenvolor.diagnostic.ClearCodesOutcome
import zenvolor.obd.Mode04ClearResult
import zenvolor.obd.SignalFreshness
import zenvolor.snapshot.DiagnosticSnapshot
import zenvolor.snapshot.SnapshotServiceHolder

/**
 * The dashboard's CLEAR CODES: ClearCodesFlow over the repository's stored codes, with a fresh
 * confirmation code each time it opens. The clear runs (runClearCodes) once the typed code
 * matches; a record that could not be saved is retried (retryClearCodesEvidence).
 */
internal class ClearCodesHost(
    private val scope: CoroutineScope,
    private val repo: ConnectionStateRepository,
    private val genericProfile: VehicleProfile,
    private val dtcCodes: State<List<String>>,
    private val liveValues: State<Map<String, String>>,
    private val freshLiveValues: State<Map<String, String>>,
    private val adapterProfile: State<AdapterCapabilityProfile?>,
) {
    val step = mutableStateOf<ClearFlowStep?>(null)
    private val forwardStep = SetClearFlowStep(step)
    private val confirmationCode = mutableStateOf("")
    private val userMessage = mutableStateOf<String?>(null)
    private var beforeSnapshot: DtcSnapshot? = null

    /** Offered while the repository holds stored codes (as the dashboard's diagnosticActionEnabled). */
    val openAction: (() -> Unit)?
        get() = if (dtcCodes.value.isEmpty()) null else ::open

    fun open() {
        beforeSnapshot = DtcSnapshot(dtcCodes.value, emptyList(), emptyList())
        confirmationCode.value = clearCodeGenerator()
        userMessage.value = null
        step.value = ClearFlowStep.Preserve()
    }

    private fun close() {
        step.value = null
    }

    /** A cancelled clear has no step to show and closes the flow. */
    private fun show(outcome: ClearCodesOutcome) {
        userMessage.value = if (outcome is ClearCodesOutcome.Success) SnapshotServiceHolder.lastClearEvent.value?.userFacingMessage() else null
        step.value = clearStepForOutcome(outcome, beforeSnapshot)
    }

    private fun confirm() {
        val (identity, profile) = vehicle()
        scope.launch {
            runClearCodes(
                ::show, SnapshotClearCodesEventRecorder, repo, identity, profile,
                freshLiveValues, liveValues, liveAdapterProfile(), dtcCodes,
            )
        }
    }

    private fun retryEvidence() {
        val cleared = step.value as? ClearFlowStep.Cleared ?: return
        val pending = cleared.pendingEvidence ?: return
        step.value = cleared.copy(retrying = true)
        val (identity, profile) = vehicle()
        scope.launch {
            retryClearCodesEvidence(
                pending, ::show, SnapshotClearCodesEventRecorder, repo, identity, profile,
                freshLiveValues, liveValues, liveAdapterProfile(), dtcCodes,
            )
        }
    }

    /** The resolved vehicle; the generic profile and an unknown identity when none is resolved. */
    private fun vehicle(): Pair<VehicleIdentityState, VehicleProfile> {
        val resolved = ConnectionRepositoryHolder.vehicleContext.context.value
        val profile = resolved.profile ?: genericProfile
        return (resolved.identity ?: VehicleIdentityState(vin = null, detectedYear = null, detectedMake = null, selectedProfile = profile)) to profile
    }

    // A borrow exists only while the repository holds an adapter profile, so the snapshots,
    // taken on the borrow, never read it empty.
    private fun liveAdapterProfile(): State<AdapterCapabilityProfile> = adapterProfile as State<AdapterCapabilityProfile>

    /** Shows the flow in place of the dashboard while it is open; false when it is closed. */
    @Composable
    fun showFlow(): Boolean {
        val current = step.value ?: return false
        ClearCodesFlow(
            step = current,
            codes = beforeSnapshot?.confirmedCodes.orEmpty().joinToString("\n"),
            confirmationCode = confirmationCode.value,
            onStepChange = { forwardStep(it) },
            onDismiss = ::close,
            onConfirm = ::confirm,
            contentInsets = WindowInsets.safeDrawing,
            onRetryEvidence = ::retryEvidence,
            userMessage = userMessage.value,
        )
        return true
    }
}

@Composable
internal fun rememberClearCodesHost(): ClearCodesHost {
    val context = LocalContext.current
    val repo = ConnectionRepositoryHolder.repository
    val scope = rememberCoroutineScope()
    val dtcCodes = repo.dtcCodes.collectAsState()
    val liveValues = repo.liveValues.collectAsState()
    val liveSamples = repo.liveSamples.collectAsState()
    val adapterProfile = repo.adapterProfile.collectAsState()
    return remember {
        ClearCodesHost(
            scope, repo, VehicleProfileRepository(context).genericProfile, dtcCodes, liveValues,
            derivedStateOf { liveValues.value.filterKeys { liveSamples.value[it]?.freshness == SignalFreshness.FRESH } },
            adapterProfile,
        )
    }
}

/** Clear events go to the app's snapshot service, the last one also to its UI feedback flow. */
internal object SnapshotClearCodesEventRecorder : ClearCodesEventRecorder {
    override fun record(before: DiagnosticSnapshot, clearResult: Mode04ClearResult, after: DiagnosticSnapshot) {
        SnapshotServiceHolder.recordEvent(
            SnapshotServiceHolder.service.recordClearEvent(
                preClear = before,
                postClear = after,
                clearSucceeded = clearResult == Mode04ClearResult.Cleared,
                remainingDtcs = (clearResult as? Mode04ClearResult.Failed)?.remainingCodes.orEmpty(),
            )
        )
    }
}

/** The clear flow's step forwarder (SetClearFlowStep) sets the step. */
internal fun onClearFlowStep(state: MutableState<*>, step: ClearFlowStep) {
    (state as MutableState<ClearFlowStep?>).value = step
}
