package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.ConnectionController
import zenvolor.bt.ProbeResult
import zenvolor.bt.sessionKey

/**
 * Connect [testCandidate] (via [connectTestTransport]) and probe it with
 * [ConnectionController.requestTest].
 *
 * On completion, updates the row in [pickerCandidates] with the resulting
 * [ProbeResult] and writes [ProbeResult.userMessage] to [pickerBanner].
 */
suspend fun runTestCandidate(
    controller: ConnectionController,
    testCandidate: AdapterCandidate,
    registry: AdapterTransportRegistry,
    context: Context,
    pickerCandidates: MutableState<List<AdapterCandidate>>,
    pickerBanner: MutableState<String>,
) {
    val probeResult = controller.requestTest(
        sessionKey = testCandidate.sessionKey(),
        standaloneFactory = { connectTestTransport(registry, testCandidate, context) },
        probe = ::probeAdapterTransport,
    )

    // Write probe result back into the matching picker candidate row (match on
    // transportId + identifier).
    val updated = pickerCandidates.value.map { candidate ->
        if (candidate.transportId == testCandidate.transportId &&
            candidate.identifier == testCandidate.identifier
        ) {
            // Every row matching both keys gets the result; if none matches, rows stay unchanged
            // but the banner is still set.
            candidate.copy(lastProbe = probeResult)
        } else {
            candidate
        }
    }
    // A new list is assigned so the state registers a change; it is read after the probe, keeping
    // rows loaded meanwhile.
    pickerCandidates.value = updated
    pickerBanner.value = probeResult.userMessage
}
