package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs
    val kind: ExternalOperationKind

    @Serializable
    data class Health(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier
    ) : ExternalEngineRequest {
        // Serialized, but not part of the constructor, equality or copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.HEALTH
    }

}
