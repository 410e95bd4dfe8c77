package com.welrivex.dashobd.layers

/**
 * A single-method interface that turns one work item into a claim result, so callers can pass a
 * lambda.
 */
fun interface PhysicalDispatchRequestFactory {
    fun create(workItem: OwnershipWorkItem): PhysicalDispatchClaimResult
}
