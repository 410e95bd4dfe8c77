/*
 * Connects a test candidate through the registry transport matching its transport id, and throws
 * missingTransportException when no such transport is registered.
 */
package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.obd.ObdTransport

suspend fun connectTestTransport(
    registry: AdapterTransportRegistry,
    testCandidate: AdapterCandidate,
    context: Context,
): ObdTransport {
    val transport = registry.byId(testCandidate.transportId)
        ?: throw missingTransportException(testCandidate.transportId)
    // A null connection result throws the same missing-transport exception, so both failure paths
    // surface identically.
    return transport.connect(context, testCandidate) ?: throw missingTransportException(testCandidate.transportId)
}
