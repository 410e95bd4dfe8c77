/*
 * Groups identity state and profile, either of which may be null, with a profile resolution that
 * is always present.
 */
package zenvolor.vehicle

import com.welrivex.dashobd.diagnostics.VehicleProfileResolution
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

data class ResolvedVehicleContext(
    val identity: VehicleIdentityState?,
    val profile: VehicleProfile?,
    val profileResolution: VehicleProfileResolution,
)
