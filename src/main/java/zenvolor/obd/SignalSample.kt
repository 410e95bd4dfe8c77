/*
 * Holds one serializable signal reading with its unit, source, generation, sample time and
 * freshness, and rejects invalid fields at construction.
 */
package zenvolor.obd

import kotlinx.serialization.Serializable

@Serializable
data class SignalSample(
    val value: Double,
    val unit: String,
    val source: String,
    val generation: Long,
    val sampledAt: Long,
    val freshness: SignalFreshness,
) {
    /**
     * Any failed check throws IllegalArgumentException, so NaN or infinite values, blank text and
     * negative counts never form a sample.
     */
    init {
        require(value.isFinite())
        require(unit.isNotBlank())
        require(source.isNotBlank())
        require(generation >= 0)
        require(sampledAt >= 0)
    }
}
