package com.welrivex.dashobd.layers

class DiagnosticLayerExecutor(
    private val currentSessionGeneration: Long,
    private val ownershipEvidenceAtPlan: OwnershipEvidenceSnapshot,
    private val currentOwnershipEvidence: () -> OwnershipEvidenceSnapshot
) {
    /**
     * Builds a NOT_ATTEMPTED result for this entry's layer. The reason may be null.
     */
    private fun DiagnosticLayerBlueprintEntry.notAttempted(reason: LayerExecutionReason?): ExecutedLayerResult =
        ExecutedLayerResult(
            layerId = layerId,
            status = LayerOutcomeStatus.NOT_ATTEMPTED,
            reason = reason
        )

    /**
     * PLANNED maps to null, and every other status maps to the execution reason of the same name.
     * The when is exhaustive, so a new status will not compile until it is mapped here.
     */
    private fun LayerPlanStatus.toExecutionReason(): LayerExecutionReason? =
        when (this) {
            LayerPlanStatus.PLANNED -> null
            LayerPlanStatus.NOT_APPLICABLE -> LayerExecutionReason.NOT_APPLICABLE
            LayerPlanStatus.INTEGRATION_DATA_MISSING -> LayerExecutionReason.INTEGRATION_DATA_MISSING
            LayerPlanStatus.IDENTITY_INSUFFICIENT -> LayerExecutionReason.IDENTITY_INSUFFICIENT
            LayerPlanStatus.DIAGNOSTIC_DATA_UNAVAILABLE -> LayerExecutionReason.DIAGNOSTIC_DATA_UNAVAILABLE
            LayerPlanStatus.TRANSPORT_UNAVAILABLE -> LayerExecutionReason.TRANSPORT_UNAVAILABLE
            LayerPlanStatus.UNSUPPORTED_VEHICLE -> LayerExecutionReason.UNSUPPORTED_VEHICLE
            LayerPlanStatus.PROVIDER_UNAVAILABLE -> LayerExecutionReason.PROVIDER_UNAVAILABLE
            LayerPlanStatus.CONFIDENCE_INSUFFICIENT -> LayerExecutionReason.CONFIDENCE_INSUFFICIENT
            LayerPlanStatus.EXECUTABLE_UNAVAILABLE -> LayerExecutionReason.EXECUTABLE_UNAVAILABLE
            LayerPlanStatus.INSUFFICIENT_SCAN_BUDGET -> LayerExecutionReason.INSUFFICIENT_SCAN_BUDGET
            LayerPlanStatus.SUPERSEDED_BY_PROVIDER -> LayerExecutionReason.SUPERSEDED_BY_PROVIDER
            LayerPlanStatus.OWNERSHIP_EVIDENCE_CHANGED -> LayerExecutionReason.OWNERSHIP_EVIDENCE_CHANGED
        }

    /**
     * A missing plan reason stays null.
     */
    private fun LayerPlanReason?.toExecutionReason(): LayerExecutionReason? =
        when (this) {
            null -> null
            LayerPlanReason.NOT_APPLICABLE -> LayerExecutionReason.NOT_APPLICABLE
            LayerPlanReason.INTEGRATION_DATA_MISSING -> LayerExecutionReason.INTEGRATION_DATA_MISSING
            LayerPlanReason.IDENTITY_INSUFFICIENT -> LayerExecutionReason.IDENTITY_INSUFFICIENT
            LayerPlanReason.DIAGNOSTIC_DATA_UNAVAILABLE -> LayerExecutionReason.DIAGNOSTIC_DATA_UNAVAILABLE
            LayerPlanReason.TRANSPORT_UNAVAILABLE -> LayerExecutionReason.TRANSPORT_UNAVAILABLE
            LayerPlanReason.UNSUPPORTED_VEHICLE -> LayerExecutionReason.UNSUPPORTED_VEHICLE
            LayerPlanReason.PROVIDER_UNAVAILABLE -> LayerExecutionReason.PROVIDER_UNAVAILABLE
            LayerPlanReason.CONFIDENCE_INSUFFICIENT -> LayerExecutionReason.CONFIDENCE_INSUFFICIENT
            LayerPlanReason.EXECUTABLE_UNAVAILABLE -> LayerExecutionReason.EXECUTABLE_UNAVAILABLE
            LayerPlanReason.INSUFFICIENT_SCAN_BUDGET -> LayerExecutionReason.INSUFFICIENT_SCAN_BUDGET
            LayerPlanReason.SUPERSEDED_BY_PROVIDER -> LayerExecutionReason.SUPERSEDED_BY_PROVIDER
            LayerPlanReason.OWNERSHIP_EVIDENCE_CHANGED -> LayerExecutionReason.OWNERSHIP_EVIDENCE_CHANGED
        }

    // The ownership evidence captured at planning time must belong to the current
    // session generation and still equal the live evidence.
    internal fun ownershipEvidenceIsCurrent(): Boolean {
        val ownershipEvidenceAtPlan = ownershipEvidenceAtPlan
        // The generation check runs first, so evidence from an earlier session is rejected even if
        // it equals the live snapshot, and the supplier is not called.
        if (ownershipEvidenceAtPlan.generation != currentSessionGeneration) {
            return false
        }
        // The supplier is called on every check, so the answer reflects the evidence at call time,
        // compared by equality.
        return currentOwnershipEvidence() == ownershipEvidenceAtPlan
    }

    /**
     * Only a deadline overrun or a failed restoration yields a reason; COMPLETED, CANCELLED and
     * TRANSPORT_LOST all map to null.
     */
    private fun ScanTerminationReason.toExecutionReason(): LayerExecutionReason? =
        when (this) {
            ScanTerminationReason.COMPLETED -> null
            ScanTerminationReason.SCAN_DEADLINE_EXCEEDED -> LayerExecutionReason.SCAN_DEADLINE_EXCEEDED
            ScanTerminationReason.RESTORATION_FAILED -> LayerExecutionReason.RESTORATION_FAILED
            ScanTerminationReason.CANCELLED,
            ScanTerminationReason.TRANSPORT_LOST -> null
        }
}
