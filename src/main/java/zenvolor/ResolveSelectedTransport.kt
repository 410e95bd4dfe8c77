/*
 * Resolves the transport for a selected candidate. An optional factory gets the first chance,
 * using a PairedBluetoothAdapter built from the candidate's display name and identifier. Otherwise
 * the registry entry for its transport id connects it.
 */
package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.obd.ObdTransport

suspend fun resolveSelectedTransport(
    transportFactory: (suspend (PairedBluetoothAdapter, Context) -> ObdTransport?)?,
    selected: AdapterCandidate,
    context: Context,
    registry: AdapterTransportRegistry,
): ObdTransport {
    if (transportFactory != null) {
        val adapter = PairedBluetoothAdapter(selected.displayName, selected.identifier)
        // A null result from the factory falls back to the registry transport.
        val transport = transportFactory(adapter, context)
        if (transport != null) return transport
    }
    // An unregistered transport id throws missingTransportException instead of yielding null.
    val transport = registry.byId(selected.transportId)
        ?: throw missingTransportException(selected.transportId)
    return transport.connect(context, selected)
}
