package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Bounded DTC read result.
 *
 * Limit: 256 entries per response.
 */
@Serializable
data class ExternalDtcReadResult(
    val codes: List<ExternalDtcRecord>
) {
    init {
        // Runs on deserialization too, so over 256 entries throws IllegalArgumentException; an
        // empty list passes.
        require(codes.size <= 256) { "DTC read result exceeds maximum of 256 entries, was ${codes.size}." }
    }
}
