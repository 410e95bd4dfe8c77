package zenvolor.vehicle

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

/** Admitted vehicle state for a diagnostic-entry decision. */
data class VehicleDiagnosticEntryContext(
    val identity: VehicleIdentityState?,
    val profile: VehicleProfile,
)
