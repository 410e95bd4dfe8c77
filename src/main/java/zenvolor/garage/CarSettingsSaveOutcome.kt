package zenvolor.garage

import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.profile.VehicleProfile

/** Result of [CarSettingsSaveMerge.merge]. */
internal data class CarSettingsSaveOutcome(
    val vehicle: VehicleSnapshot,
    val override: VehicleOverride,
    val embeddedProfile: VehicleProfile?,
)
