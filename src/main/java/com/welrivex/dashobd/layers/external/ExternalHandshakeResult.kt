/*
 * Bundles the negotiated version and the capability set into one serializable handshake record.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
data class ExternalHandshakeResult(
    val negotiation: ExternalVersionNegotiation,
    val capabilities: ExternalCapabilitySet,
)
