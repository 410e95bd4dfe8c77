package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization writes a class discriminator naming the concrete subtype and
 * fails decoding unknown ones.
 */
@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs
    /**
     * Set by each subtype itself, not by callers.
     */
    val kind: ExternalOperationKind

    @Serializable
    data class Cancel(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
        val operationId: DiagnosticProviderOperationId,
    ) : ExternalEngineRequest {
        // Fixed for this request type; serialized only when it differs from the default.
        override val kind: ExternalOperationKind = ExternalOperationKind.CANCEL
    }
}
