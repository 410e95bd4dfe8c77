package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Request envelope for external engine operations.
 *
 * Every variant carries the [protocolVersion] and the [deadline] of the operation. The [kind]
 * discriminator is an [ExternalOperationKind].
 */
@Serializable
public sealed interface ExternalEngineRequest {
    public val kind: ExternalOperationKind
    public val protocolVersion: ExternalProtocolVersion
    public val deadline: ExternalDeadlineMs

    @Serializable
    public data class SessionOpen(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val vehicle: ExternalVehicleIdentitySnapshot,
        val adapter: ExternalAdapterDescriptor,
    ) : ExternalEngineRequest {
        /**
         * Fixed in the body rather than taken as a constructor argument, so a SessionOpen can
         * never carry a mismatched kind.
         */
        override val kind: ExternalOperationKind = ExternalOperationKind.SESSION_OPEN
    }
}
