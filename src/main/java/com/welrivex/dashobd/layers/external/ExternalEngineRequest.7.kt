package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import kotlinx.serialization.Serializable

@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs
    /**
     * Each subtype fixes this to one constant value.
     */
    val kind: ExternalOperationKind

    @Serializable
    data class LiveRead(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
        val operationId: DiagnosticProviderOperationId,
    ) : ExternalEngineRequest {
        // Serialized, but kept out of equals/hashCode/toString/copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.LIVE_READ
    }

}
