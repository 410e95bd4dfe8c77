/*
 * Supplies the transport for a connect request. An injected factory gets the first chance, and the
 * default registry entry for the candidate's transport id is the fallback.
 */
package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.obd.ObdTransport

internal class AdapterTransportResolver(
    private val transportFactory: (suspend (PairedBluetoothAdapter, Context) -> ObdTransport?)?,
    private val candidate: AdapterCandidate,
    private val appContext: Context
) : suspend () -> ObdTransport {
    override suspend fun invoke(): ObdTransport {
        val injected = transportFactory
            ?.invoke(PairedBluetoothAdapter(candidate.displayName, candidate.identifier), appContext)
        // A missing factory and a factory that returns null both fall through to the registry
        // lookup.
        if (injected != null) return injected
        val transport = AdapterTransportRegistry.default.byId(candidate.transportId)
            ?: throw missingTransportException(candidate.transportId)
        return transport.connect(appContext, candidate)
    }
}
