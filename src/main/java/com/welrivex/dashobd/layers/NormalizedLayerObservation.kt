/*
 * Groups one diagnostic layer's outcome status with its normalized module observations.
 */
package com.welrivex.dashobd.layers

data class NormalizedLayerObservation(
    val layerId: DiagnosticLayerId,
    val outcomeStatus: LayerOutcomeStatus,
    val modules: List<NormalizedModuleObservation>,
)
