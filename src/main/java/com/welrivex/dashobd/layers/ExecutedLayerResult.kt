/*
 * Records one layer's run: its status, lists that default to empty, a nullable reason, and
 * postconditionClean, which stays false unless set explicitly.
 */
package com.welrivex.dashobd.layers

data class ExecutedLayerResult(
    val layerId: DiagnosticLayerId,
    val status: LayerOutcomeStatus,
    val completedModules: List<DiagnosticModuleResult> = emptyList(),
    val responderEvidence: List<ResponderEvidence> = emptyList(),
    val moduleDiscoveryObservations: List<RawModuleDiscoveryObservation> = emptyList(),
    val reason: LayerExecutionReason? = null,
    val postconditionClean: Boolean = false
)
