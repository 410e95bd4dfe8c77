package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Result of an external provider's live enumerate call: the list of live PIDs, capped at 256
 * entries.
 */
@Serializable
data class ExternalLiveEnumerateResult(
    val pids: List<ExternalLivePidDescriptor>,
) {
    init {
        // Exactly 256 entries passes and 257 throws IllegalArgumentException; an empty list is
        // accepted.
        require(pids.size <= 256) {
            "Live enumerate result exceeds maximum of 256 entries, was ${pids.size}."
        }
    }
}
