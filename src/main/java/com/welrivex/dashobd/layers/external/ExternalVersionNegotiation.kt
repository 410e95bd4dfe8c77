package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Result of comparing a peer protocol version against the version this app supports.
 */
@Serializable
sealed interface ExternalVersionNegotiation {
    /**
     * Major versions match; [effectiveMinor] is the minor version to use.
     */
    @Serializable
    data class Compatible(val effectiveMinor: Int) : ExternalVersionNegotiation

    /**
     * Major versions differ.
     */
    @Serializable
    data class IncompatibleMajor(val peerMajor: Int, val supportedMajor: Int) : ExternalVersionNegotiation
}
