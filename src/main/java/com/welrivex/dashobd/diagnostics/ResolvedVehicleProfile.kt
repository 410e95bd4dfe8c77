package com.welrivex.dashobd.diagnostics

import com.welrivex.dashobd.vehicle.VehicleApplicability
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

/**
 * The profile used to drive one connection's diagnostics.
 *
 * [applicability] defaults to the identity's applicability, or
 * [VehicleApplicability.Unresolved] when there is no identity.
 */
data class ResolvedVehicleProfile(
    val profile: VehicleProfile?,
    val identity: VehicleIdentityState?,
    val applicability: VehicleApplicability =
        identity?.applicability ?: VehicleApplicability.Unresolved,
    val profileResolution: VehicleProfileResolution =
        VehicleProfileResolution.Unavailable(emptyList()),
)
