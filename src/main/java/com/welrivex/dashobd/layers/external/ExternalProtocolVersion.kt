package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * The protocol version a peer speaks.
 *
 * Compatibility is governed by [major]: a peer is compatible with this core if and only if its
 * [major] equals [ExternalProtocolLimits.SUPPORTED_MAJOR_VERSION]. A higher [major] is
 * **incompatible**. Within a compatible [major], the [minor] components are
 * reconciled by [ExternalProtocolVersioning.negotiate].
 */
@Serializable
public data class ExternalProtocolVersion(public val major: Int, public val minor: Int) {
    /**
     * Only negative components are rejected here. Any non-negative major can be constructed, and
     * compatibility is decided later by ExternalProtocolVersioning.negotiate.
     */
    init {
        require(major >= 0) { "Protocol major version must not be negative, was $major." }
        require(minor >= 0) { "Protocol minor version must not be negative, was $minor." }
    }
}
