package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Plain-data request DTOs passed across the wire, serialized with
 * `kotlinx.serialization`.
 */
@Serializable
sealed interface ExternalEngineRequest {

    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs
    /**
     * Each subtype pins this to one constant in its class body, so callers never pass it and it
     * cannot disagree with the subtype.
     */
    val kind: ExternalOperationKind

    @Serializable
    data class LiveEnumerate(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serialized as an optional element; left out of equals/hashCode/toString/copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.LIVE_ENUMERATE
    }
}
