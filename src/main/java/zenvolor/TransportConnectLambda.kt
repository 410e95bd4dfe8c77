/*
 * Opens an ObdTransport for an adapter candidate when called. An optional factory gets the first
 * attempt, using a PairedBluetoothAdapter built from the candidate's display name and identifier.
 * The registry's transport is the fallback.
 */
package zenvolor

import android.content.Context

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.obd.ObdTransport

internal class TransportConnectLambda(
    private val transportFactory: (suspend (PairedBluetoothAdapter, Context) -> ObdTransport?)?,
    private val candidate: AdapterCandidate,
    private val appContext: Context,
    private val registry: AdapterTransportRegistry
) : suspend () -> ObdTransport {
    override suspend fun invoke(): ObdTransport {
        transportFactory?.let { factory ->
            val legacyAdapter = PairedBluetoothAdapter(
                name = candidate.displayName,
                address = candidate.identifier
            )
            // A non-null transport from the factory returns at once and skips the registry lookup.
            factory(legacyAdapter, appContext)?.let { return it }
        }
        // This runs when there is no factory or the factory returned null. A transportId missing
        // from the registry throws missingTransportException instead of returning null.
        val transport = registry.byId(candidate.transportId)
            ?: throw missingTransportException(candidate.transportId)
        return transport.connect(appContext, candidate)
    }
}
