package zenvolor.garage

import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import com.welrivex.dashobd.vehicle.profile.VinSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Serializable snapshot of the vehicle, cluster and UI preference settings, with an optional
 * [VehicleProfile], that round-trips through JSON via [toJson] / [fromJson].
 */

/** Shared Json config for all snapshot DTOs. Internal (not public API). */
internal val snapshotJson: Json = Json {
    ignoreUnknownKeys = true // tolerant of older/newer snapshot versions
    // This writes schemaVersion and null fields even at their defaults, so every key appears in
    // the output.
    encodeDefaults = true    // stable output
}

@Serializable
data class GarageSnapshot(
    val schemaVersion: Int = 2,
    val vehicle: VehicleSnapshot,
    val cluster: ClusterSnapshot,
    val uiPrefs: UiPrefsSnapshot,
    val vehicleProfile: VehicleProfile? = null,
) {
    /** Serialize this snapshot to a JSON string. */
    fun toJson(): String = snapshotJson.encodeToString(this)

    companion object {
        /** Deserialize a [GarageSnapshot] previously produced by [toJson]. */
        fun fromJson(jsonString: String): GarageSnapshot =
            snapshotJson.decodeFromString<GarageSnapshot>(jsonString)
    }
}

/**
 * Returns a copy of this snapshot where the [VehicleSnapshot] identity fields have been
 * lifted into [vehicleProfile] when absent.
 *
 * Every non-blank identity field is recorded with [FieldSource.Manual] provenance; a snapshot
 * that already carries a profile is returned unchanged.
 */
internal fun GarageSnapshot.withLiftedProfile(
    nowUtc: String,
    profileId: String,
): GarageSnapshot {
    // An existing profile wins, so calling this again never overwrites or re-lifts it.
    if (vehicleProfile != null) return this
    val v = vehicle
    // A year that does not parse as an integer, such as "2019a", becomes null and gets no entry in
    // the sources map.
    val year = v.year?.toIntOrNull()
    // The keys use the VehicleProfile property names, such as fuelTypePrimary and engineModel, not
    // the snapshot names.
    val sources = buildMap<String, FieldSource> {
        if (year != null) put("year", FieldSource.Manual)
        if (!v.make.isNullOrBlank()) put("make", FieldSource.Manual)
        if (!v.model.isNullOrBlank()) put("model", FieldSource.Manual)
        if (!v.trim.isNullOrBlank()) put("trim", FieldSource.Manual)
        if (!v.fuelType.isNullOrBlank()) put("fuelTypePrimary", FieldSource.Manual)
        if (!v.engine.isNullOrBlank()) put("engineModel", FieldSource.Manual)
    }

    // The lifted result is always stamped schemaVersion 2, whatever the input carried.
    return copy(
        schemaVersion = 2,
        vehicleProfile = VehicleProfile(
            profileId = profileId,
            vin = v.vin?.trim()?.takeIf { it.isNotBlank() },
            vinSource = v.vin?.takeIf { it.isNotBlank() }?.let { VinSource.RestoredBackup },
            year = year,
            make = v.make,
            model = v.model,
            trim = v.trim,
            vehicleType = v.vehicleType,
            engineModel = v.engine,
            fuelTypePrimary = v.fuelType,
            fieldSources = sources,
            createdAt = nowUtc,
            updatedAt = nowUtc,
        ),
    )
}

/**
 * Renders a [VehicleProfile]'s identity fields into a legacy [VehicleSnapshot] shape.
 *
 * [base] is the existing snapshot the profile identity fields are overlaid on; any field the
 * profile leaves null keeps its value from [base].
 */
internal fun VehicleProfile.toLegacyVehicleSnapshot(base: VehicleSnapshot): VehicleSnapshot {
    // A year of 2019 in the profile becomes "2019" here; a null year keeps base.year.
    return base.copy(
        year = year?.toString() ?: base.year,
        make = make ?: base.make,
        model = model ?: base.model,
        trim = trim ?: base.trim,
        fuelType = fuelTypePrimary ?: base.fuelType,
        engine = engineModel ?: base.engine,
        vin = vin ?: base.vin,
    )
}
