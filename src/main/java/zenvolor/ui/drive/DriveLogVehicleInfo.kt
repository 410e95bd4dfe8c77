/*
 * Holds a drive log's vehicle details and refreshes them from the VIN. withDecodedVin normalizes
 * the stored VIN and checks it with VinParser. Only a valid VIN is passed to VinDecoder, whose
 * year, make, WMI and plant are laid over the existing fields.
 */
package zenvolor.ui.drive

import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vehicle.VinDecoder
import com.welrivex.dashobd.vehicle.resolvedYearOrNull

data class DriveLogVehicleInfo(
    val vin: String = "",
    val vinValid: Boolean = false,
    val year: String? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val fuelType: DriveLogFuelType? = null,
    val engineLayout: EngineLayout? = null,
    val engineDetail: String? = null,
    val odometerKm: Int? = null,
    val wmi: String? = null,
    val plant: String? = null,
) {
    fun withDecodedVin(currentYear: Int? = null): DriveLogVehicleInfo {
        val normalizedVin = vin.trim().uppercase()
        if (!VinParser.isValid(normalizedVin)) {
            // Keep the user-entered details; only drop the decoded WMI and plant.
            return copy(
                vin = normalizedVin,
                vinValid = false,
                wmi = null,
                plant = null,
            )
        }

        val decoded = VinDecoder.decode(normalizedVin, currentYear)
        // Decoded year and make replace the current values only when present, so a null decode or
        // an unresolved year keeps what was entered. wmi and plant are overwritten even with null.
        return copy(
            vin = normalizedVin,
            vinValid = true,
            year = decoded?.modelYearResolution?.resolvedYearOrNull()?.toString() ?: year,
            make = decoded?.make ?: make,
            wmi = decoded?.wmi,
            plant = decoded?.plant,
        )
    }
}
