/*
 * Joins an ownership candidate with one of its work items.
 */
package com.welrivex.dashobd.layers

internal data class ClaimedOwnershipWork(
    val candidate: OwnershipCandidate,
    val workItem: OwnershipWorkItem,
) {
    /**
     * Computed once; it leaves out the provider and ownership, which only toWorkClaim adds.
     */
    val key: OwnershipWorkKey = OwnershipWorkKey(
        generation = candidate.generation,
        targetAddress = workItem.address,
        operationId = workItem.operationId,
        requestIdentity = workItem.requestIdentity,
    )

    /**
     * Builds a new WorkClaim on every call.
     */
    fun toWorkClaim(): WorkClaim = WorkClaim(
        generation = candidate.generation,
        providerId = candidate.providerId,
        targetAddress = workItem.address,
        operationId = workItem.operationId,
        requestIdentity = workItem.requestIdentity,
        specificity = candidate.ownership,
    )
}
