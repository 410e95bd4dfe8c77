/*
 * Holds one serializable DTC code and its status token, validated at construction; a failed
 * require throws IllegalArgumentException.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Bounded DTC record.
 */
@Serializable
data class ExternalDtcRecord(
    val code: String,
    val statusToken: String
) {
    init {
        require(code.isNotBlank()) { "DTC code must not be blank." }
        require(code.length <= 128) { "DTC code exceeds maximum length." }
        // The status token may be empty; only its length is checked.
        require(statusToken.length <= 128) { "DTC status token exceeds maximum length." }
    }
}
