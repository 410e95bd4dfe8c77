/*
 * Optional raw identity strings, all null by default, merged by withVehicleIdentityPrefill into
 * blank vehicle fields.
 */
package zenvolor.drive

data class DriveLogVehiclePrefill(
    val vin: String? = null,
    val year: String? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val fuelType: String? = null,
    val engineDetail: String? = null,
)
