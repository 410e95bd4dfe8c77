/*
 * Enumerates transport kinds; kotlinx.serialization encodes each by its constant name, so renaming
 * one breaks previously stored data.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class DiagnosticTransportCapability {
    STANDARD_OBD,
    ADDRESSED_UDS,
    FORD_CAN,
    BMW_DCAN,
    BMW_NATIVE_DCAN,
    BMW_ELM_DCAN,
    KLINE,
    BMW_FAST,
    DS2,
    ENET,
    VAG_REPLACEMENT_FIRMWARE,
    PROVIDER_OWNED_CONNECTION
}
