/*
 * Runs Mode 01 support discovery on a new transport, starting from the base payload and response
 * the established handshake already holds.
 */
package zenvolor.bt

import zenvolor.obd.HandshakeResult
import zenvolor.obd.Mode01SupportDiscovery
import zenvolor.obd.ObdTransport

private suspend fun discoverSupport(
    newTransport: ObdTransport,
    established: HandshakeResult.Established,
    trackedOnStep: (String) -> Unit,
): Mode01SupportDiscovery.DiscoveredSupport = Mode01SupportDiscovery.discover(
    newTransport,
    established.mode01BasePayload,
    established.mode01BaseResponse,
    trackedOnStep,
)
