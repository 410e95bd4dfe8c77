/*
 * Holds a source ID and its provenance, and rejects a blank ID when the source is constructed.
 */
package com.welrivex.dashobd.layers

data class DiagnosticDataSource(
    val id: String,
    val provenance: DiagnosticDataProvenance,
) {
    init {
        require(id.isNotBlank()) { "Diagnostic data source ID must not be blank." }
    }
}
