package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization writes each subclass with a type discriminator.
 */
@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs
    /**
     * Each subclass pins this to one constant that matches its own type.
     */
    val kind: ExternalOperationKind

    @Serializable
    data class ResolveVehicle(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
        val vehicle: ExternalVehicleIdentitySnapshot,
        val adapter: ExternalAdapterDescriptor
    ) : ExternalEngineRequest {
        // Serialized, but left out of equals, hashCode, toString and copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.RESOLVE_VEHICLE
    }
}
