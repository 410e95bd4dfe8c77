/*
 * Builds mappings from a capability scan; lookups return one signal's mapping, possibly null, or
 * all current ones.
 */
package zenvolor.diagnostic

import zenvolor.domain.NormalizedSignal
import zenvolor.domain.SignalMapping

interface SignalMapperService {
    fun mapFromCapabilities(capabilities: CapabilityScanResult): List<SignalMapping>
    fun getMapping(signal: NormalizedSignal): SignalMapping?
    fun currentMappings(): List<SignalMapping>
}
