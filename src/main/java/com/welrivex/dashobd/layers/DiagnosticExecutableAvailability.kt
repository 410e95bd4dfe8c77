/*
 * Lists the serializable availability states of a diagnostic executable.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class DiagnosticExecutableAvailability {
    AVAILABLE,
    REGISTERED_NOT_RESOLVED,
    MISSING,
    INVALID,
}
