/*
 * Serializable confidence levels, held non-null in each VehicleLogSnapshot's autofillConfidence
 * field.
 */
package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

@Serializable
enum class VehicleAutofillConfidence {
    High,
    Medium,
    Low,
    Unknown,
}
