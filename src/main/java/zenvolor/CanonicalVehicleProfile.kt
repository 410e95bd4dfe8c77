package zenvolor

import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile

/**
 * The vehicle as telemetry names it (the owner's record shape): the runtime identity's VIN, year,
 * make, model and trim, falling back to the diagnostic profile's make, model and trim.
 */
internal fun canonicalVehicleProfile(
    identity: VehicleIdentityState,
    profile: VehicleProfile,
): com.welrivex.dashobd.vehicle.profile.VehicleProfile =
    com.welrivex.dashobd.vehicle.profile.VehicleProfile(
        profileId = profile.profileId,
        vin = identity.vinField.value,
        year = identity.yearField.value,
        make = identity.makeField.value ?: profile.make,
        model = identity.modelField.value ?: profile.model,
        trim = identity.trimField.value ?: profile.trim,
    )
