/*
 * Holds serializable adapter metadata; construction fails with IllegalArgumentException unless the
 * transport kind is non-blank and both strings are at most 128 characters.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Validated metadata describing an external adapter.
 */
@Serializable
public data class ExternalAdapterDescriptor(
    public val transportKind: String,
    public val displayName: String,
) {
    init {
        require(transportKind.isNotBlank()) { "Adapter transport kind must not be blank." }
        require(transportKind.length <= 128) { "Adapter transport kind exceeds maximum length." }
        // The display name may be empty or blank; only its length is checked.
        require(displayName.length <= 128) { "Adapter display name exceeds maximum length." }
    }
}
