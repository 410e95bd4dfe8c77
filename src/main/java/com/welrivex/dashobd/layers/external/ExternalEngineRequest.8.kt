package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * Sealed, so the serializer knows every variant.
 */
@Serializable
sealed interface ExternalEngineRequest {
    val protocolVersion: ExternalProtocolVersion
    val deadline: ExternalDeadlineMs
    /**
     * Each variant pins this to its own constant instead of accepting it from callers.
     */
    val kind: ExternalOperationKind

    @Serializable
    data class ModuleDiscovery(
        override val protocolVersion: ExternalProtocolVersion,
        override val deadline: ExternalDeadlineMs,
        val sessionId: ExternalIdentifier,
    ) : ExternalEngineRequest {
        // Kept out of equals/hashCode/copy; written only when it differs from the default
        override val kind: ExternalOperationKind = ExternalOperationKind.MODULE_DISCOVERY
    }
}
