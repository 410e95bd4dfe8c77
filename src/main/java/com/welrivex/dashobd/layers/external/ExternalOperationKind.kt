package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * The kinds of requests the core can send to an out-of-process engine.
 */
@Serializable
public enum class ExternalOperationKind {
    /**
     * These constants are serialized by name, so renaming one changes the wire form.
     */
    HANDSHAKE,
    PROVIDER_CAPABILITIES,
    RESOLVE_VEHICLE,
    SESSION_OPEN,
    SESSION_CLOSE,
    MODULE_DISCOVERY,
    DTC_READ,
    LIVE_ENUMERATE,
    LIVE_READ,
    SERVICE_ENUMERATE,
    EXECUTE_OPERATION,
    CANCEL,
    HEALTH,
    ;
}
