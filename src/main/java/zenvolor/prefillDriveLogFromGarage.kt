/*
 * Fills the drive-log vehicle info from several sources: the garage slot's decoded snapshot, a
 * stored vehicle override, the session VIN and the active car settings. It can then add an OBD
 * odometer reading. The slot is the one passed in, or else it is loaded by the current garage
 * index. The info state is written once for the identity fields, and a second time only when a
 * mileage reading comes back.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrivex.dashobd.vehicle.loadVehicleOverride
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.drive.DriveLogVehiclePrefill
import zenvolor.drive.withObdOdometerIfEmpty
import zenvolor.drive.withSessionVinIfEmpty
import zenvolor.drive.withVehicleIdentityPrefill
import zenvolor.garage.GarageRepository
import zenvolor.garage.GarageSlot
import zenvolor.obd.VehicleMileageReader
import zenvolor.ui.drive.DriveLogVehicleInfo
import zenvolor.ui.state.CarSettings

suspend fun prefillDriveLogFromGarage(
    garageActiveSlot: GarageSlot?,
    garageRepo: GarageRepository,
    garageContext: Context,
    garageActiveIndex: State<Int>,
    driveLogVehicleInfo: MutableState<DriveLogVehicleInfo>,
    driveLogSessionVin: State<String?>,
    activeCarSettings: State<CarSettings>,
) {
    // When no slot is passed, the slot at the current index is loaded. If that is null too,
    // snapshot, profile and vehicle are all null, and only the override, session VIN and settings
    // feed the prefill.
    val slot = garageActiveSlot ?: garageRepo.loadSlot(garageActiveIndex.value)
    val snapshot = slot?.let { garageRepo.decodeSnapshot(it) }
    val profile = snapshot?.vehicleProfile
    val vehicle = snapshot?.vehicle
    val override = loadVehicleOverride(garageContext)

    // Falls back to the engine model when liters, cylinders and configuration are all missing
    val engineLabel = profile
        ?.let {
            // For example, cylinders 6 and configuration "V" with no liters give "6cyl V".
            listOfNotNull(
                it.engineLiters?.let { liters -> "${liters}L" },
                it.engineCylinders?.let { cyl -> "${cyl}cyl" },
                it.engineConfiguration,
            ).joinToString(" ")
                .ifBlank { it.engineModel }
        }

    // Most fields take the first non-null value in the order override, profile, vehicle. VIN
    // instead prefers the session VIN, and fuel type falls back last to the settings label. The
    // session VIN is applied first, then the identity prefill, then VIN decoding, and the result
    // is assigned in one write.
    driveLogVehicleInfo.value = driveLogVehicleInfo.value.withSessionVinIfEmpty(
        sessionVin = driveLogSessionVin.value,
    ).withVehicleIdentityPrefill(
        prefill = DriveLogVehiclePrefill(
            vin = driveLogSessionVin.value ?: profile?.vin ?: vehicle?.vin,
            year = override.year?.toString() ?: profile?.year?.toString() ?: vehicle?.year,
            make = override.make ?: profile?.make ?: vehicle?.make,
            model = override.model ?: profile?.model ?: vehicle?.model,
            trim = override.trim ?: profile?.trim ?: vehicle?.trim,
            fuelType = profile?.fuelTypePrimary ?: vehicle?.fuelType ?: activeCarSettings.value.fuelType.label,
            engineDetail = override.engine ?: engineLabel ?: vehicle?.engine,
        ),
    ).withDecodedVin()

    // The odometer is read only when the repository grants the claim for a read that is not
    // user-initiated. If the reading gives no mileage, the info is left as it was.
    if (ConnectionRepositoryHolder.repository.claimAutomaticOdometerReadForDriveLog(userInitiated = false)) {
        // Each request goes through the repository's on-demand transact call as a hex string.
        VehicleMileageReader.readOdometer(
            onDemandTransact = { hex -> ConnectionRepositoryHolder.repository.transactOnDemand(hex) },
        )
            .mileageOrNull()
            ?.let { reading ->
                driveLogVehicleInfo.value = driveLogVehicleInfo.value.withObdOdometerIfEmpty(
                    odometerKm = reading.kilometers,
                )
            }
    }
}
