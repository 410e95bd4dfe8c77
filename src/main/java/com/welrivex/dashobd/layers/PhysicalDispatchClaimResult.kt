/*
 * Outcome of claiming one work item: either a prepared request or a rejection carrying its
 * failure.
 */
package com.welrivex.dashobd.layers

sealed interface PhysicalDispatchClaimResult {
    data class Prepared(val request: PhysicalDispatchRequest) : PhysicalDispatchClaimResult
    data class Rejected(val failure: ModuleDispatchFailure) : PhysicalDispatchClaimResult
}
