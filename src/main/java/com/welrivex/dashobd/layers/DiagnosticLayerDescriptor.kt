/*
 * Read-only record describing one diagnostic layer; data-class equality compares all seven fields,
 * and producesEvidence defaults to empty.
 */
package com.welrivex.dashobd.layers

data class DiagnosticLayerDescriptor(val id: DiagnosticLayerId, val stage: DiagnosticLayerStage, val registryPriority: Int, val mandatory: Boolean, val budget: LayerBudget, val applicability: LayerApplicability, val producesEvidence: Set<EvidenceRequirement> = emptySet())
