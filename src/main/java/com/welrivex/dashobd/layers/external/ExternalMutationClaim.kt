package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * External read-only/mutation classification values accepted at the boundary.
 */
@Serializable
enum class ExternalMutationClaim {
    /**
     * Serialized by constant name, so renaming an entry changes the accepted values.
     */
    CLAIMED_READ_ONLY,
    CLAIMED_MUTATING,
    UNKNOWN,
}
