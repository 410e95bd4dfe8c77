/*
 * Serializable record of one canonical value's source evidence, validated when it is constructed.
 */
package zenvolor.obd

import kotlinx.serialization.Serializable

/**
 * The source-specific substantiation behind one canonical value.
 */
@Serializable
data class SignalEvidence(
    val advertised: Boolean,
    val observed: Boolean,
    val requested: Boolean,
    val requestCount: Int,
    val outcome: PidEvidenceOutcome,
    val source: String,
    val sourceOwner: String?,
    val generation: Long,
) {
    /**
     * Each require throws IllegalArgumentException on failure, so requestCount -1 or a
     * whitespace-only source is rejected.
     */
    init {
        require(requestCount >= 0)
        require(source.isNotBlank())
        require(generation >= 0L)
    }
}
