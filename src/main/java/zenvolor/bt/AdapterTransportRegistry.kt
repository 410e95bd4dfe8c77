/*
 * Holds an ordered list of transports and looks them up by id. It merges every transport's
 * discovered candidates, ranking first those whose stored quirks name their own transport as
 * preferred.
 */
package zenvolor.bt

import android.content.Context

/**
 * The set of transports the app knows how to discover and connect to.
 */
class AdapterTransportRegistry(
    val transports: List<AdapterTransport>
) {
    fun byId(id: String): AdapterTransport? = transports.find { it.id == id }
    fun profileById(id: String?): AdapterProfile? = AdapterProfiles.byId(id)

    fun discoverAll(context: Context): List<AdapterCandidate> {
        val discovered = transports.flatMap { it.discoverAdapters(context) }
        val quirks = AdapterQuirksStore(
            SharedPrefsQuirksPersistence(context.applicationContext))
        // sortedByDescending on a Boolean puts true first and is stable, so discovery order holds
        // within each group.
        return discovered.sortedByDescending { candidate ->
            quirks.load(candidate.sessionKey())
                ?.preferredTransportId == candidate.transportId
        }
    }

    /**
     * Falls back in order: the first HIGH-confidence candidate, then the first Bluetooth one, then
     * any. It returns null only for an empty list.
     */
    fun preferredCandidate(candidates: List<AdapterCandidate>): AdapterCandidate? =
        candidates.firstOrNull { it.confidence == AdapterConfidence.HIGH }
            ?: candidates.firstOrNull { it.transportId == BluetoothTransport.id }
            ?: candidates.firstOrNull()

    companion object {
        val default = AdapterTransportRegistry(
            listOf(
                BluetoothTransport,
                WifiTcpTransport,
                BmwCableTransport,
                UsbSerialTransport
            )
        )
    }
}
