package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Being sealed lets kotlinx.serialization encode and decode every subclass polymorphically.
 */
@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    /**
     * Implementations fix their kind in the class body instead of taking it as an argument, so it
     * always matches the request type.
     */
    val kind: ExternalOperationKind
    val deadline: ExternalDeadlineMs

    /**
     * Request for the capabilities of a provider within a session.
     */
    @Serializable
    data class ProviderCapabilities(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serialized, but not part of equals, hashCode, toString or copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.PROVIDER_CAPABILITIES
    }
}
