/*
 * Wraps one session-start step as a callable that notifies the step tracker and then returns the
 * stored-code read from the new transport.
 */
package zenvolor.bt

import zenvolor.obd.Mode03DtcReader
import zenvolor.obd.ObdTransport
import zenvolor.obd.SaeServiceResult

// Reports step "03", then reads the stored DTCs (Mode 03).
internal class StartSessionStoredDtcResultStep(
    private val trackedOnStep: (String) -> Unit,
    private val newTransport: ObdTransport
) {
    suspend operator fun invoke(): SaeServiceResult {
        // The let only sequences the calls and ignores trackedOnStep's Unit result, so if the
        // callback throws, no read is sent.
        return trackedOnStep("03").let { Mode03DtcReader.readDetailed(newTransport) }
    }
}
