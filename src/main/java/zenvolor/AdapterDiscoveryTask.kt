package zenvolor

import android.content.Context
import zenvolor.bt.AdapterCandidate
import zenvolor.bt.AdapterTransportRegistry

/**
 * Fragt einmalig alle Adapter über [AdapterTransportRegistry.discoverAll] ab
 * und liefert deren Kandidatenliste.
 */
internal class AdapterDiscoveryTask(
    private val registry: AdapterTransportRegistry,
    private val appContext: Context?
) {
    /**
     * A null appContext throws NullPointerException here, before any adapter is queried.
     */
    suspend fun execute(): List<AdapterCandidate> =
            registry.discoverAll(appContext!!)
}
