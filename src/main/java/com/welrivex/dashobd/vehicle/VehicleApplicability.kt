/*
 * Serializable three-level applicability grade: resolved, partial or unresolved.
 */
package com.welrivex.dashobd.vehicle

import kotlinx.serialization.Serializable

@Serializable
enum class VehicleApplicability {
    Resolved,
    Partial,
    Unresolved
}
