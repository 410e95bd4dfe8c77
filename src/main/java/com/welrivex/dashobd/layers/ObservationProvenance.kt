/*
 * Records which layer and module produced an observation, keeping its raw status text.
 */
package com.welrivex.dashobd.layers

data class ObservationProvenance(
    val layerId: DiagnosticLayerId,
    val moduleIdentity: ModuleIdentity,
    val rawStatus: String,
)
