/*
 * Outcome of binding a physical dispatch: either the bound requests or a rejection carrying the
 * dispatch failure.
 */
package com.welrivex.dashobd.layers

sealed interface PhysicalDispatchBindingResult {
    data class Bound(val requests: BoundPhysicalDispatchRequests) : PhysicalDispatchBindingResult
    data class Rejected(val failure: ModuleDispatchFailure) : PhysicalDispatchBindingResult
}
