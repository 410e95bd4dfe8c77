package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
sealed interface ExternalEngineRequest {
    /**
     * ServiceEnumerate fixes this in its class body rather than its constructor, so its kind
     * cannot disagree with its class.
     */
    val kind: ExternalOperationKind
    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs

    /**
     * Request type carrying a protocol version, a deadline and a session identifier.
     */
    @Serializable
    data class ServiceEnumerate(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serialized, but not part of equals, hashCode, toString or copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.SERVICE_ENUMERATE
    }
}
