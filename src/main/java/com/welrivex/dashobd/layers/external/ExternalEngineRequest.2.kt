package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    /**
     * Each subtype sets kind in its body rather than taking it as a constructor parameter.
     */
    val kind: ExternalOperationKind
    val deadline: ExternalDeadlineMs

    /**
     * Requests the stored DTCs of one module in one session.
     */
    @Serializable
    data class DtcRead(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
        val moduleId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Not part of equals, hashCode, toString or copy; only written when it differs from the default.
        override val kind: ExternalOperationKind = ExternalOperationKind.DTC_READ
    }
}
