package zenvolor.garage

import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.profile.VehicleProfile

/**
 * PURE merge arithmetic for the explicit Car Settings save. Deterministic and stateless — the
 * ViewModel does the slot write + repository persist; this only computes the next values so the
 * field-preservation semantics are unit-testable.
 *
 * Contract (Car Settings Apply merge):
 *  - Apply a field ONLY when its dialog value is non-null.
 *  - A null dialog field MUST NOT clear mapped data — the existing garage vehicle value is
 *    preserved.
 *  - The VIN is taken from [dialogVin] when given, else from the dialog vehicle, else from the
 *    existing snapshot.
 *  - The override falls back to the existing override for every field the merged vehicle leaves
 *    null (or, for the year, that does not parse as a number).
 */
internal object CarSettingsSaveMerge {

    fun merge(
        /** Confirmed SELECTIONS from the dialog UI state. Field-nullable. */
        dialogVehicle: VehicleSnapshot,
        existingSnapshot: GarageSnapshot,
        /** VIN as the user left it; null falls back to the dialog vehicle / existing VIN. */
        dialogVin: String?,
        /** Existing commercial override, used for fields the merged vehicle does not supply. */
        existingOverride: VehicleOverride,
        /** Profile for the VIN, when one matched; null keeps the existing snapshot's profile. */
        profileForVin: VehicleProfile?,
    ): CarSettingsSaveOutcome {
        val existingVehicle = existingSnapshot.vehicle
        // Fields not listed keep the dialog value; listed fields fall back to the existing vehicle
        // only on null, so a non-null value always wins. The VIN prefers dialogVin even over the
        // dialog vehicle's own VIN.
        val nextVehicle = dialogVehicle.copy(
            year = dialogVehicle.year ?: existingVehicle.year,
            make = dialogVehicle.make ?: existingVehicle.make,
            model = dialogVehicle.model ?: existingVehicle.model,
            trim = dialogVehicle.trim ?: existingVehicle.trim,
            engine = dialogVehicle.engine ?: existingVehicle.engine,
            fuelType = dialogVehicle.fuelType ?: existingVehicle.fuelType,
            weightKg = dialogVehicle.weightKg ?: existingVehicle.weightKg,
            vin = dialogVin ?: dialogVehicle.vin ?: existingVehicle.vin,
        )
        // The vehicle year is a string but the override year is a number: "2019" becomes 2019,
        // while "20x9" keeps the existing override year.
        val nextOverride = VehicleOverride(
            year = nextVehicle.year?.toIntOrNull() ?: existingOverride.year,
            make = nextVehicle.make ?: existingOverride.make,
            model = nextVehicle.model ?: existingOverride.model,
            trim = nextVehicle.trim ?: existingOverride.trim,
            engine = nextVehicle.engine ?: existingOverride.engine,
        )
        // A null profile keeps the stored one, so this merge never clears a profile.
        val nextProfile = profileForVin ?: existingSnapshot.vehicleProfile
        return CarSettingsSaveOutcome(nextVehicle, nextOverride, nextProfile)
    }
}
