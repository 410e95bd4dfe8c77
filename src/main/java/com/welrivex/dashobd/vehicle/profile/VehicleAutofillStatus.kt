/*
 * Six serializable autofill outcomes, each encoded by its constant name by kotlinx.serialization.
 */
package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

@Serializable
enum class VehicleAutofillStatus {
    NotAttempted,
    Success,
    Partial,
    Failed,
    UserDeclined,
    ManualOverride,
}
