/*
 * Serializable reasons a layer plan can report for its outcome. Each constant also appears, under
 * the same name, in LayerPlanStatus, which adds PLANNED.
 */
package com.welrivex.dashobd.layers

import kotlinx.serialization.Serializable

@Serializable
enum class LayerPlanReason {
    NOT_APPLICABLE,
    INTEGRATION_DATA_MISSING,
    IDENTITY_INSUFFICIENT,
    DIAGNOSTIC_DATA_UNAVAILABLE,
    TRANSPORT_UNAVAILABLE,
    UNSUPPORTED_VEHICLE,
    PROVIDER_UNAVAILABLE,
    CONFIDENCE_INSUFFICIENT,
    EXECUTABLE_UNAVAILABLE,
    INSUFFICIENT_SCAN_BUDGET,
    SUPERSEDED_BY_PROVIDER,
    OWNERSHIP_EVIDENCE_CHANGED
}
