/*
 * Records how a layer resolved: either applicable, with address pairs and work items, or
 * unavailable, with a reason, built through the companion factories.
 */
package com.welrivex.dashobd.layers

data class ResolvedLayerDecision(
    val status: LayerDecisionStatus,
    val addressPairs: List<CanAddressPair> = emptyList(),
    val reason: LayerPlanReason? = null,
    val workItems: List<OwnershipWorkItem> = emptyList(),
) {
    companion object {
        /**
         * Sets no reason. Address pairs are copied with toList, while work items are passed on as
         * the caller's list.
         */
        fun applicable(
            addressPairs: List<CanAddressPair> = emptyList(),
            workItems: List<OwnershipWorkItem> = emptyList(),
        ): ResolvedLayerDecision = ResolvedLayerDecision(
            status = LayerDecisionStatus.RESOLVED_APPLICABLE,
            addressPairs = addressPairs.toList(),
            workItems = workItems,
        )

        /**
         * A set cannot hold duplicate work items, so repeats are already gone before toList runs.
         * Prefer the list overload.
         */
        @Deprecated("New resolution evidence must retain ordered work-item multiplicity.")
        fun applicable(
            addressPairs: List<CanAddressPair>,
            workItems: Set<OwnershipWorkItem>,
        ): ResolvedLayerDecision = applicable(addressPairs, workItems.toList())

        fun unavailable(reason: LayerPlanReason): ResolvedLayerDecision =
            ResolvedLayerDecision(
                status = LayerDecisionStatus.RESOLVED_UNAVAILABLE,
                reason = reason,
            )
    }
}
