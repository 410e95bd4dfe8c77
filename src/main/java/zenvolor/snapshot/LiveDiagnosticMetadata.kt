/*
 * Builds display strings for the vehicle and adapter from optional identity, profile and adapter
 * state, giving the same three text fields that DiagnosticSnapshot carries.
 */
package zenvolor.snapshot

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.VehicleProfile
import zenvolor.vehicle.normalizeVehicleYear

data class LiveDiagnosticMetadata(
    val vehicleDisplayName: String,
    val adapterDisplayName: String,
    val adapterConnectionType: String,
)

/**
 * Any argument may be null; each missing piece becomes an empty string rather than an error.
 */
fun liveDiagnosticMetadata(
    identity: VehicleIdentityState?,
    profile: VehicleProfile?,
    adapterProfile: AdapterCapabilityProfile?,
): LiveDiagnosticMetadata =
    LiveDiagnosticMetadata(
        vehicleDisplayName =
            identity?.let {
                /**
                 * Joins year, make, model and trim with single spaces and drops null or blank
                 * parts. For example, year 2018, make "Ford" and a blank model give "2018 Ford".
                 * The year comes from normalizeVehicleYear, using the VIN-decoded and user-entered
                 * years with no trusted year. If identity is null or all parts are missing, the
                 * profile's display name is used instead.
                 */
                listOfNotNull(
                    normalizeVehicleYear(
                        vinDecodedYear = it.detectedYear,
                        userEnteredRaw = it.yearField.value?.toString(),
                        existingTrustedYear = null,
                    ).year?.toString(),
                    it.makeField.value?.trim()?.takeIf(String::isNotEmpty),
                    it.modelField.value?.trim()?.takeIf(String::isNotEmpty),
                    it.trimField.value?.trim()?.takeIf(String::isNotEmpty),
                ).joinToString(" ")
            }.orEmpty().ifBlank { profile?.displayName.orEmpty() },
        adapterDisplayName = adapterProfile?.adapterName.orEmpty(),
        adapterConnectionType = adapterProfile?.transportType?.name.orEmpty(),
    )
