/*
 * Carries the replacements chosen for unsupported signals and the signals kept as requested, and
 * builds a short notice from the replacement count.
 */
package zenvolor.diagnostic

import zenvolor.domain.NormalizedSignal

/** Result of computing sensor reassignments based on available capabilities. */
data class AutoReassignmentResult(
    val reassignments: List<ReassignmentRecord>,
    val unchangedSignals: List<NormalizedSignal>,
) {
    val hasReassignments: Boolean get() = reassignments.isNotEmpty()

    fun userFacingSummary(): String {
        if (!hasReassignments) return ""
        val count = reassignments.size
        // One record reads "1 gauge"; two records read "2 gauges".
        return "ZenvoLor reassigned $count ${if (count == 1) "gauge" else "gauges"} based on supported sensors."
    }
}
