package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
sealed interface ExternalEngineRequest {
    /** Versione contratto attesa. */
    val protocolVersion: ExternalProtocolVersion

    /** Deadline [ms] di validità. */
    val deadline: ExternalDeadlineMs

    /** Tipo di operazione. */
    val kind: ExternalOperationKind

    /** Richiesta di chiusura della sessione [sessionId]. */
    @Serializable
    data class SessionClose(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serializzato solo se diverso dal default; escluso da equals/hashCode/toString.
        override val kind: ExternalOperationKind = ExternalOperationKind.SESSION_CLOSE
    }
}
