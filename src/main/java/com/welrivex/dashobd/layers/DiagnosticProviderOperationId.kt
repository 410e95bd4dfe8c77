package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

/** Identifier for a diagnostic provider operation, at most 128 characters long. */
@JvmInline
@Serializable
value class DiagnosticProviderOperationId(val value: String) {
    init {
        require(value.isNotBlank()) { "Diagnostic provider operation ID must not be blank." }
        // The length is counted in UTF-16 units, so 64 characters outside the Basic Multilingual
        // Plane already reach 128.
        require(value.length <= 128) {
            "Diagnostic provider operation ID exceeds maximum length of 128, was ${value.length}."
        }
    }
}
