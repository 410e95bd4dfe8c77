package zenvolor.garage

import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vehicle.VehicleFieldSource
import com.welrivex.dashobd.vehicle.VehicleIdentityState
import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import com.welrivex.dashobd.vehicle.profile.VinSource

/**
 * Returns null unless the VIN, after trimming and uppercasing, passes VinParser.isValid; nothing
 * else is built without a usable VIN.
 */
internal fun VehicleIdentityState.toConnectedGarageIdentity(
    nowUtc: () -> String,
): ConnectedVehicleGarageIdentity? {
    val normalizedVin = vinField.value
        ?.trim()
        ?.uppercase()
        ?.takeIf(VinParser::isValid)
        ?: return null
    val year = detectedValue(detectedYear, detectedYearSource)
    // Blank strings count as missing, so they never reach the profile as empty values. Year has no
    // blank check because it is not a string.
    val make = detectedValue(detectedMake?.takeIf { it.isNotBlank() }, detectedMakeSource)
    val model = detectedValue(detectedModel?.takeIf { it.isNotBlank() }, detectedModelSource)
    val trim = detectedValue(detectedTrim?.takeIf { it.isNotBlank() }, detectedTrimSource)
    val engine = detectedValue(detectedEngine?.takeIf { it.isNotBlank() }, detectedEngineSource)
    // One timestamp feeds both fields, so a new profile has createdAtUtc equal to updatedAtUtc.
    val timestamp = nowUtc()
    val profile = VehicleProfile(
        profileId = connectedVehicleProfileId(normalizedVin),
        vinSecret = normalizedVin,
        vinSource = VinSource.ObdMode09,
        modelYear = year,
        make = make,
        model = model,
        trim = trim,
        engineModel = engine,
        fieldSources = buildMap {
            // Only OBD and local VIN decoder sources get an entry; any other source leaves its key
            // out of the map.
            detectedFieldSource(detectedYearSource)?.let { put("year", it) }
            detectedFieldSource(detectedMakeSource)?.let { put("make", it) }
            detectedFieldSource(detectedModelSource)?.let { put("model", it) }
            detectedFieldSource(detectedTrimSource)?.let { put("trim", it) }
            detectedFieldSource(detectedEngineSource)?.let { put("engineModel", it) }
        },
        createdAtUtc = timestamp,
        updatedAtUtc = timestamp,
    )
    return ConnectedVehicleGarageIdentity(
        vin = normalizedVin,
        year = year,
        make = make,
        model = model,
        trim = trim,
        engine = engine,
        profile = profile,
    )
}

// Values that are unavailable or manually overridden are not treated as detected.
private fun <T> detectedValue(value: T?, source: VehicleFieldSource): T? =
    value.takeIf { source != VehicleFieldSource.UNAVAILABLE && source != VehicleFieldSource.MANUAL_OVERRIDE }

/**
 * A value can survive detectedValue yet have no field source here, for example any source besides
 * these two.
 */
private fun detectedFieldSource(source: VehicleFieldSource): FieldSource? = when (source) {
    VehicleFieldSource.MODE_09_VIN -> FieldSource.Obd
    VehicleFieldSource.VIN_DECODER -> FieldSource.LocalVin
    else -> null
}

/**
 * Same VIN always yields the same id. "ABCDE1234567890XY" gives "veh_1234567890XY"; a VIN shorter
 * than 12 characters is kept whole.
 */
private fun connectedVehicleProfileId(normalizedVin: String): String =
    "veh_${normalizedVin.takeLast(12)}"
