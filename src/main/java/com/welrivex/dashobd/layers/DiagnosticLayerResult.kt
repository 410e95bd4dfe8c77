/*
 * Holds one layer's outcome status with the modules, responder evidence and discovery observations
 * it gathered; postconditionClean defaults to false.
 */
package com.welrivex.dashobd.layers

data class DiagnosticLayerResult(
    val status: LayerOutcomeStatus,
    val completedModules: List<DiagnosticModuleResult> = emptyList(),
    val responderEvidence: List<ResponderEvidence> = emptyList(),
    val moduleDiscoveryObservations: List<RawModuleDiscoveryObservation> = emptyList(),
    val postconditionClean: Boolean = false,
)
