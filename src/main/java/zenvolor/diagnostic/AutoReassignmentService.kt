package zenvolor.diagnostic

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal

/**
 * Computes sensor reassignments when a requested signal is not supported,
 * suggesting a fallback from available signals.
 */
class AutoReassignmentService {

    /** Fallback mapping: if signal X not available, try Y. */
    private val fallbackMap: Map<NormalizedSignal, List<NormalizedSignal>> = mapOf(
        NormalizedSignal.BOOST_PRESSURE to listOf(NormalizedSignal.ENGINE_LOAD, NormalizedSignal.MAP_PRESSURE),
        NormalizedSignal.FUEL_LEVEL to listOf(NormalizedSignal.BATTERY_VOLTAGE),
        NormalizedSignal.COOLANT_TEMP to listOf(NormalizedSignal.INTAKE_AIR_TEMP),
        NormalizedSignal.TRANSMISSION_TEMP to listOf(NormalizedSignal.ENGINE_LOAD, NormalizedSignal.BATTERY_VOLTAGE),
        NormalizedSignal.O2_SENSOR to listOf(NormalizedSignal.SHORT_TERM_FUEL_TRIM_BANK_1),
        NormalizedSignal.AFR_LAMBDA to listOf(NormalizedSignal.SHORT_TERM_FUEL_TRIM_BANK_1),
        NormalizedSignal.OIL_TEMP to listOf(NormalizedSignal.COOLANT_TEMP, NormalizedSignal.INTAKE_AIR_TEMP),
    )

    /**
     * Given a set of requested signals and the capabilities discovered,
     * compute which signals need reassignment.
     *
     * @param requestedSignals signals the layout wants
     * @param availableSignals signals confirmed available from capability scan
     */
    fun computeReassignments(
        requestedSignals: List<NormalizedSignal>,
        availableSignals: Set<NormalizedSignal>,
    ): AutoReassignmentResult {
        val records = mutableListOf<ReassignmentRecord>()
        val unchanged = mutableListOf<NormalizedSignal>()

        // Duplicate requests are handled separately and can yield duplicate records.
        for (signal in requestedSignals) {
            // An available signal is kept as is, even if it has fallback entries.
            if (signal in availableSignals) {
                unchanged.add(signal)
            } else {
                // Try fallbacks
                val fallbacks = fallbackMap[signal] ?: emptyList()
                // The first available entry wins, so BOOST_PRESSURE prefers ENGINE_LOAD over
                // MAP_PRESSURE. Fallbacks are not chained: a fallback's own fallbacks are never
                // tried.
                val availableFallback = fallbacks.firstOrNull { it in availableSignals }

                if (availableFallback != null) {
                    // Every reassignment gets MEDIUM confidence, whichever fallback is used.
                    records.add(
                        ReassignmentRecord(
                            originalSignal = signal,
                            replacementSignal = availableFallback,
                            reason = "${signal.name} not supported; using ${availableFallback.name}",
                            confidence = ConfidenceLevel.MEDIUM,
                        ),
                    )
                } else {
                    unchanged.add(signal) // No fallback; keep the signal unchanged
                }
            }
        }

        // Each requested occurrence lands in exactly one of the two lists.
        return AutoReassignmentResult(
            reassignments = records,
            unchangedSignals = unchanged,
        )
    }

    /** Compute reassignments using a CapabilityScanResult directly. */
    fun computeReassignmentsFromCapabilities(
        requestedSignals: List<NormalizedSignal>,
        capabilities: CapabilityScanResult,
    ): AutoReassignmentResult {
        // Entries listed but not flagged supported count as unavailable.
        val available = capabilities.supportedSignals
            .filter { it.isSupported }
            .map { it.signal }
            .toSet()
        return computeReassignments(requestedSignals, available)
    }
}
