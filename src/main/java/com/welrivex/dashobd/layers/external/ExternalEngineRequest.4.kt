package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

@Serializable
sealed interface ExternalEngineRequest {
    /**
     * Each type fixes its own kind; Handshake always reports HANDSHAKE.
     */
    val kind: ExternalOperationKind
    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs

    /** Handshake request carrying the protocol version, the deadline and the adapter descriptor. */
    @Serializable
    data class Handshake(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val adapter: ExternalAdapterDescriptor,
    ) : ExternalEngineRequest {
        // Serialized as an optional element, but left out of equals, hashCode, toString and copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.HANDSHAKE
    }
}
