package zenvolor.drive

import com.welrivex.dashobd.vehicle.profile.VehicleProfile
import zenvolor.ui.drive.DriveLogVehicleInfo
import java.util.Locale

/**
 * Vehicle profile selection and snapshot building for a starting drive.
 *
 * A parsed VIN must either reuse an exact matching stored profile or the
 * active slot carrying the same VIN; otherwise the caller has to prompt.
 */
object DriveLogSnapshotSource {

    /**
     * Resolve the active `vehicle_profiles` row for a starting drive.
     *
     * A parsed VIN that already resolves to a stored profile reuses it. Without a
     * parsed VIN the active slot tags the drive. An unknown parsed VIN only reuses
     * the active slot when the slot's VIN is the same car (re-scanned via ELM).
     * Returns null when the caller has to prompt.
     */
    suspend fun resolveProfile(
        promptVin: String?,
        slotProfile: VehicleProfile?,
        byVin: suspend (String) -> VehicleProfile?,
    ): VehicleProfile? {
        // After trimming, a VIN of any length other than 17 counts as no VIN, so the drive falls
        // back to tagging the active slot.
        val vin = promptVin?.trim()?.uppercase(Locale.US)?.takeIf { it.length == 17 }
        if (vin != null) {
            byVin(vin)?.let { return it }          // exact stored profile → reuse
        }
        if (slotProfile != null) {
            // A blank or missing slot VIN becomes null, so it never equals a parsed VIN.
            val slotVin = slotProfile.vin?.trim()?.uppercase(Locale.US).takeUnless { it.isNullOrBlank() }
            // A parsed VIN paired with a slot that has no VIN still ends in a prompt.
            if (vin == null || slotVin == vin) {   // no VIN, or same car re-scanned → tag
                return slotProfile
            }
        }
        return null                                 // prompt: unknown VIN not matching the slot, or no VIN+no slot
    }

    /**
     * Build a transient [VehicleProfile] whose field values reflect the prompt-collected vehicle
     * info, tagged with the `prompt` slot. Returns null when the info has neither a 17-char VIN
     * nor a year, make or model.
     */
    fun transientProfile(
        info: DriveLogVehicleInfo,
        nowUtc: String,
    ): VehicleProfile? {
        val validVin = info.vin.trim().uppercase(Locale.US).takeIf { it.length == 17 }
        // A non-numeric year still passes this check but is stored as a null year.
        if (validVin == null && info.year.isNullOrBlank() && info.make.isNullOrBlank() && info.model.isNullOrBlank()) return null

        // Blank strings are stored as null, never as empty text.
        return VehicleProfile(
            profileId = "prompt",
            vin = validVin,
            year = info.year?.toIntOrNull(),
            make = info.make?.ifBlank { null },
            model = info.model?.ifBlank { null },
            trim = info.trim?.ifBlank { null },
            fuelTypePrimary = info.fuelType?.label,
            engineModel = info.engineDetail?.ifBlank { null },
            manuallyEdited = true,
            createdAt = nowUtc,
            updatedAt = nowUtc,
        )
    }

    /**
     * Build a [DriveLogVehicleSnapshot] from a non-null profile, overlaying any prompt
     * fields that were not already captured in the profile. Mileage always comes from the prompt.
     */
    fun vehicleSnapshotFor(
        profile: VehicleProfile,
        prompt: DriveLogVehicleInfo,
    ): DriveLogVehicleSnapshot = DriveLogVehicleSnapshot(
        vin = profile.vin ?: prompt.vin,
        year = profile.year?.toString() ?: prompt.year,
        make = profile.make ?: prompt.make,
        model = profile.model ?: prompt.model,
        trim = profile.trim ?: prompt.trim,
        fuelType = profile.fuelTypePrimary ?: prompt.fuelType?.label,
        engineType = profile.engineConfiguration ?: prompt.engineLayout?.label,
        engineDetail = profile.engineModel ?: prompt.engineDetail,
        odometerKm = prompt.odometerKm,
    )
}
