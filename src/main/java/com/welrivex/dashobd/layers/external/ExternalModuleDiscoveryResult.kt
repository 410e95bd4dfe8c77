/*
 * Holds the module ids found by discovery and, when constructed or deserialized, rejects any list
 * longer than 256 entries.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * External module identifiers returned by bounded module discovery.
 */
@Serializable
data class ExternalModuleDiscoveryResult(
    val moduleIds: List<ExternalIdentifier>,
) {
    init {
        // 256 ids pass, 257 throw IllegalArgumentException, and an empty list is accepted.
        require(moduleIds.size <= 256) {
            "Module discovery result exceeds maximum of " +
                "256 entries, was ${moduleIds.size}."
        }
    }
}
