/*
 * Holds one scan's outcome: its blueprint, decisions, layer results, stop reason, and ownership
 * decisions, which default to empty.
 */
package com.welrivex.dashobd.layers

data class DiagnosticScanReport(
    val blueprint: DiagnosticScanBlueprint,
    val decisions: List<RecordedLayerDecision>,
    val layerResults: List<ExecutedLayerResult>,
    val terminationReason: ScanTerminationReason,
    val ownershipDecisions: List<OwnershipDecision> = emptyList()
)
