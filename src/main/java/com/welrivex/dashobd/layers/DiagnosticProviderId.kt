/*
 * Wraps a provider ID string as an inline value and rejects blank strings when it is built.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

/** Identifier for a diagnostic provider. */
@JvmInline
@Serializable
value class DiagnosticProviderId(val value: String) {
    init {
        // Whitespace-only strings fail too.
        require(value.isNotBlank()) { "Diagnostic provider ID must not be blank." }
    }
}
