/*
 * Asks the connection controller to switch to the selected candidate's session key. It hands over
 * a lambda that resolves the transport only when the controller invokes it.
 */
package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.bt.ConnectionController
import zenvolor.bt.sessionKey
import zenvolor.obd.ObdTransport

suspend fun switchToCandidate(
    controller: ConnectionController,
    selected: AdapterCandidate,
    transportFactory: (suspend (PairedBluetoothAdapter, Context) -> ObdTransport?)?,
    context: Context,
    registry: AdapterTransportRegistry,
) {
    controller.requestSwitch(
        selected.sessionKey(),
    ) { resolveSelectedTransport(transportFactory, selected, context, registry) }
}
