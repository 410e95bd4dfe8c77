/*
 * Asks the controller to connect to the chosen adapter candidate under the candidate's session
 * key. No transport is built here: the factory is only bundled with the candidate, app context and
 * registry into a TransportConnectLambda for the controller.
 */
package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.ConnectionController
import zenvolor.bt.sessionKey
import zenvolor.obd.ObdTransport

suspend fun connectSelectedAdapter(
    controller: ConnectionController,
    candidate: AdapterCandidate,
    transportFactory: suspend (PairedBluetoothAdapter, Context) -> ObdTransport?,
    appContext: Context,
    registry: AdapterTransportRegistry
) {
    controller.requestConnect(
        sessionKey = candidate.sessionKey(),
        transportFactory = TransportConnectLambda(
            transportFactory = transportFactory,
            candidate = candidate,
            appContext = appContext,
            registry = registry
        )
    )
}
