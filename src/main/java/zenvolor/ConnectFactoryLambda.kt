/*
 * Opens an ObdTransport for one adapter candidate when called as a suspending no-argument
 * function, trying an optional factory first and otherwise connecting through the transport the
 * registry holds for that candidate.
 */
package zenvolor

import android.content.Context

import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry
import zenvolor.obd.ObdTransport

internal class ConnectFactoryLambda(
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
            // A null result from the factory falls through to the registry path instead of
            // failing.
            factory(legacyAdapter, appContext)?.let { return it }
        }
        // An unknown transportId ends the call with the exception from missingTransportException.
        val transport = registry.byId(candidate.transportId)
            ?: throw missingTransportException(candidate.transportId)
        return transport.connect(appContext, candidate)
    }
}
