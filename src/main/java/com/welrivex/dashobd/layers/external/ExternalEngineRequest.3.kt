package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import kotlinx.serialization.Serializable

/*
 * A request sent to the external engine. Every request carries the protocol version,
 * a deadline and the kind of operation it asks for.
 */
@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    /**
     * ExecuteOperation fixes this in its class body instead of taking it as a constructor
     * argument, so a caller cannot build one whose kind disagrees with its type.
     */
    val kind: ExternalOperationKind
    val deadline: ExternalDeadlineMs

    /*
     * Asks the engine to run one operation within a session.
     */
    @Serializable
    data class ExecuteOperation(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
        val operationId: DiagnosticProviderOperationId
    ) : ExternalEngineRequest {
        // Fixed for this request type; left out of equals, hashCode, toString and copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.EXECUTE_OPERATION
    }
}
