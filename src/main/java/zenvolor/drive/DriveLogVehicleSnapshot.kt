/*
 * Serializable record of a drive log's vehicle, every field optional, with a VIN cleanup helper.
 */
package zenvolor.drive

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class DriveLogVehicleSnapshot(
    val vin: String? = null,
    val year: String? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val fuelType: String? = null,
    val engineType: String? = null,
    val engineDetail: String? = null,
    val odometerKm: Int? = null,
) {
    /**
     * Null VIN becomes "", so the result never holds null; " 1hgc " gives "1HGC", with Locale.US
     * keeping casing stable across device locales.
     */
    fun normalized(): DriveLogVehicleSnapshot = copy(vin = vin.orEmpty().trim().uppercase(Locale.US))
}
