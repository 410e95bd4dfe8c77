/*
 * Asks the connection controller to connect to a chosen adapter candidate. It passes a lazy opener
 * that builds the transport only when the controller calls it. If the candidate's transport id is
 * not registered, the opener throws missingTransportException.
 */
package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.ConnectionController
import zenvolor.bt.ConnectionState
import zenvolor.bt.ConnectionStateRepository
import zenvolor.bt.sessionKey
import zenvolor.obd.ObdTransport

internal suspend fun requestTransportConnection(
    repo: ConnectionStateRepository,
    connectionController: ConnectionController,
    candidate: AdapterCandidate,
    transportFactory: (suspend (PairedBluetoothAdapter, Context) -> ObdTransport?)?,
    appContext: Context,
    registry: AdapterTransportRegistry,
) {
    // Try the injected factory first; fall back to the registered transport for this candidate.
    val open: suspend () -> ObdTransport = {
        val compatTransport = transportFactory?.invoke(
            PairedBluetoothAdapter(name = candidate.displayName, address = candidate.identifier),
            appContext,
        )
        compatTransport ?: (
            registry.byId(candidate.transportId)
                ?: throw missingTransportException(candidate.transportId)
            ).connect(appContext, candidate)
    }
    // Only the Disconnected state leads to a fresh connect. Every other state goes through
    // requestSwitch with the same session key and opener.
    if (repo.state.value is ConnectionState.Disconnected) {
        connectionController.requestConnect(candidate.sessionKey(), open)
    } else {
        connectionController.requestSwitch(candidate.sessionKey(), open)
    }
}
