/*
 * Asks the connection controller to connect one adapter candidate under that candidate's session
 * key. It passes a TransportConnectLambda, so the transport is opened only when the controller
 * invokes that function, not when the job runs.
 */
package zenvolor

import android.content.Context

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.ConnectionController
import zenvolor.bt.sessionKey
import zenvolor.obd.ObdTransport

internal class ConnectRequestJob(
    private val connectionController: ConnectionController,
    private val candidate: AdapterCandidate,
    private val transportFactory: (suspend (PairedBluetoothAdapter, Context) -> ObdTransport?)?,
    private val appContext: Context,
    private val registry: AdapterTransportRegistry
) {
    suspend fun run() {
        val key = candidate.sessionKey()
        // The factory, context and registry are passed through unchanged, and the lambda chooses
        // between the factory and the registry at invoke time.
        connectionController.requestConnect(
            sessionKey = key,
            transportFactory = TransportConnectLambda(
                transportFactory = transportFactory,
                candidate = candidate,
                appContext = appContext,
                registry = registry
            )
        )
    }
}
