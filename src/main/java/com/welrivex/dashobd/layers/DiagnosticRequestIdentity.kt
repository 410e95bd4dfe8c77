/*
 * Wraps a request identity string and rejects blank values with IllegalArgumentException at
 * construction.
 */
package com.welrivex.dashobd.layers

@JvmInline
value class DiagnosticRequestIdentity(val value: String) {
    init {
        require(value.isNotBlank()) { "Diagnostic request identity must not be blank." }
    }
}
