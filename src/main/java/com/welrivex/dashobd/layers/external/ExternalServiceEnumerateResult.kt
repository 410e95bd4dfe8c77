/*
 * Serializable list of external services; the init check throws IllegalArgumentException when more
 * than 256 are given.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
data class ExternalServiceEnumerateResult(
    val services: List<ExternalServiceDescriptor>,
) {
    init {
        require(services.size <= 256) { "Service enumerate result exceeds maximum of 256 entries, was ${services.size}." }
    }
}
