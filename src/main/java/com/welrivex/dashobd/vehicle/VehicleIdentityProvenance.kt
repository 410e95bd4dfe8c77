/*
 * Serializable identity provenance: confirmed by VIN, user-supplied, tentative or unresolved.
 */
package com.welrivex.dashobd.vehicle

import kotlinx.serialization.Serializable

@Serializable
enum class VehicleIdentityProvenance {
    ConfirmedByVin,
    UserSupplied,
    Tentative,
    Unresolved
}
