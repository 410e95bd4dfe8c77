package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Versioned response envelope for engine bridge results.
 *
 * Results are typed outcome claims rather than throwables.
 */
@Serializable
data class ExternalEngineResponse<T>(
    val protocolVersion: ExternalProtocolVersion,
    val providerId: ExternalIdentifier,
    val outcome: ExternalOutcomeClaim<T>,
    val evidence: ExternalEvidence,
    val metadata: ExternalOpaqueMetadata = ExternalOpaqueMetadata.EMPTY,
)
