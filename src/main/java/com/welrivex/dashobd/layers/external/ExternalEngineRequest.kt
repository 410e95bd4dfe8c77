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

    @Serializable
    data class Health(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier
    ) : ExternalEngineRequest {
        // Serialized, but not part of the constructor, equality or copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.HEALTH
    }

    @Serializable
    data class LiveEnumerate(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serialized as an optional element; left out of equals/hashCode/toString/copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.LIVE_ENUMERATE
    }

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

    @Serializable
    data class ModuleDiscovery(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Kept out of equals/hashCode/copy; written only when it differs from the default
        override val kind: ExternalOperationKind = ExternalOperationKind.MODULE_DISCOVERY
    }

    /**
     * Request for the capabilities of a provider within a session.
     */
    @Serializable
    data class ProviderCapabilities(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serialized, but not part of equals, hashCode, toString or copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.PROVIDER_CAPABILITIES
    }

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

    /**
     * Request type carrying a protocol version, a deadline and a session identifier.
     */
    @Serializable
    data class ServiceEnumerate(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serialized, but not part of equals, hashCode, toString or copy.
        override val kind: ExternalOperationKind = ExternalOperationKind.SERVICE_ENUMERATE
    }

    /** Asks the engine to close session [sessionId]. */
    @Serializable
    data class SessionClose(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Serialized only when it differs from the default; left out of equals, hashCode and toString.
        override val kind: ExternalOperationKind = ExternalOperationKind.SESSION_CLOSE
    }

    @Serializable
    data class SessionOpen(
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
