/*
 * Holds a layer's decision status, its CAN address pairs and an optional reason.
 */
package com.welrivex.dashobd.layers

data class RecordedLayerDecision(val layerId: DiagnosticLayerId, val status: LayerDecisionStatus, val addressPairs: List<CanAddressPair>, val reason: LayerPlanReason?) {
}
