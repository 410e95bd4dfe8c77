/*
 * Runs a two-step adapter probe and reports it as one ProbeResult: an init failure at the INIT
 * stage, a missing or short vehicle answer at ECU_HANDSHAKE, and otherwise a success with the
 * elapsed time.
 */
package zenvolor

import zenvolor.bt.ProbeRecommendedAction
import zenvolor.bt.ProbeResult
import zenvolor.bt.ProbeStage
import zenvolor.bt.probeVehicleAwake
import zenvolor.obd.AtInitResult
import zenvolor.obd.AtInitSequence
import zenvolor.obd.ElmFrameParser
import zenvolor.obd.ObdTransport

/**
 * Adapter test: AT init (with the adapter's identity), then Mode 01 PID 00, which only the
 * vehicle answers.
 */
suspend fun probeAdapterTransport(transport: ObdTransport): ProbeResult {
    // The onIdentity callback fills this during init, so every result, an init failure included,
    // carries whatever identity the adapter reported.
    var identity: String? = null
    val started = System.nanoTime()
    val init = AtInitSequence.run(transport, onIdentity = { identity = it })
    if (init is AtInitResult.Failure) {
        return ProbeResult.failure(
            stage = ProbeStage.INIT,
            userMessage = "The adapter did not accept ${init.command}.",
            technicalMessage = init.response,
            recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
            rawAdapterIdentity = identity,
        )
    }
    val payload = ElmFrameParser.mode01Payload(transport.probeVehicleAwake(), 0x00)
    // A Mode 01 PID 00 answer carries four bytes, so a null or shorter payload counts as the
    // vehicle not responding.
    if (payload == null || payload.size < 4) {
        return ProbeResult.failure(
            stage = ProbeStage.ECU_HANDSHAKE,
            userMessage = "The adapter answered, but the vehicle did not. Turn the ignition on and retry.",
            rawAdapterIdentity = identity,
        )
    }
    // The latency covers both init and the vehicle probe in milliseconds; for example, 250,000,000
    // ns elapsed gives 250.
    return ProbeResult.success(
        stage = ProbeStage.ECU_HANDSHAKE,
        userMessage = "Adapter and vehicle responded.",
        rawAdapterIdentity = identity,
        latencyMillis = (System.nanoTime() - started) / 1_000_000L,
    )
}
