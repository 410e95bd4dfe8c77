/*
 * Serializable tally for one aggregation key: evidence tier, sample count and per-outcome counts.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable

@Serializable
data class CompatibilityEvidenceSummary(
    val key: CompatibilityAggregationKey,
    val evidenceTier: CompatibilityEvidenceTier,
    val sampleCount: Int,
    val outcomes: Map<LayeredScanOutcome, Int>,
)
