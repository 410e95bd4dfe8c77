package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * An external observation, identified by its correlation id and the time it
 * was observed.
 */
@Serializable
data class ExternalEvidence(
    val correlationId: ExternalIdentifier,
    val observedAtEpochMs: Long,
) {
    init {
        // Zero is accepted, but a negative timestamp throws IllegalArgumentException when the
        // evidence is constructed.
        require(observedAtEpochMs >= 0) {
            "Evidence observation timestamp must not be negative, was $observedAtEpochMs."
        }
    }
}
