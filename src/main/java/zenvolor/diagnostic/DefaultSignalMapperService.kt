package zenvolor.diagnostic

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal
import zenvolor.domain.SignalMapping
import zenvolor.obd.CatalogPid

/**
 * Default Signal Mapper Service implementation
 * Maps normalized signals to catalog PIDs based on capability scan
 */
class DefaultSignalMapperService : SignalMapperService {
    
    /**
     * Replaced as a whole on each mapFromCapabilities call. It is empty until the first call, so
     * getMapping returns null before then.
     */
    private var mappings: List<SignalMapping> = emptyList()
    
    // v1 live data PIDs, weighted higher when scoring
    private val v1LivePidIds = setOf(
        0x0C, // RPM
        0x0D, // Vehicle Speed
        0x05, // Coolant Temperature
        0x10, // MAF
        0x11, // Throttle Position
        0x0B, // Intake Manifold Pressure
        0x5C, // Engine Oil Temperature
        0x42, // Control Module Voltage
        0x2F  // Fuel Level
    )
    
    override fun mapFromCapabilities(capabilities: CapabilityScanResult): List<SignalMapping> {
        mappings = buildMappingsFromCapabilities(capabilities)
        return mappings
    }
    
    override fun getMapping(signal: NormalizedSignal): SignalMapping? {
        return mappings.find { it.signal == signal }
    }
    
    override fun currentMappings(): List<SignalMapping> = mappings
    
    private fun buildMappingsFromCapabilities(capabilities: CapabilityScanResult): List<SignalMapping> {
        val supportedPidIds = capabilities.supportedSignals.map { it.sourcePidOrId }.toSet()
        val unsupportedPidIds = capabilities.unsupportedSignals.map { it.sourcePidOrId }.toSet()
        
        // Signals with no catalog PID are dropped, so the result can hold fewer entries than
        // NormalizedSignal.values().
        return NormalizedSignal.values().mapNotNull { signal ->
            val mappedPid = NormalizedSignalPidMap.normalizedSignalToPid(signal) ?: return@mapNotNull null
            
            // If the scan reported no supported signals at all, every command not listed as
            // unsupported counts as supported.
            val isSupported = mappedPid.command in supportedPidIds ||
                    (supportedPidIds.isEmpty() && mappedPid.command !in unsupportedPidIds)
            
            // Determine if this signal is "v1 live-data safe"
            val isV1LiveDataSafe = mappedPid.pid in v1LivePidIds
            
            // Find confidence from capability scan, default to MEDIUM
            val capability = capabilities.supportedSignals.find { it.sourcePidOrId == mappedPid.command }
            // MEDIUM is also used when the signal was not found among the supported signals.
            val confidence = capability?.confidence ?: ConfidenceLevel.MEDIUM
            
            SignalMapping(
                signal = signal,
                sourcePidOrId = mappedPid.command,
                isSupported = isSupported,
                confidence = confidence,
            )
        }
    }
}
