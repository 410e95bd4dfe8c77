package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

/** Family of a diagnostic provider implementation. */
@Serializable
enum class DiagnosticProviderImplementationKind {
    /**
     * Serialized by constant name; renaming breaks previously encoded values.
     */
    STANDARD,
    NATIVE_CLEAN_ROOM,
    EXTERNAL,
}
