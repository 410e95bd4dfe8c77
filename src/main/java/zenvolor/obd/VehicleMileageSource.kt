/*
 * Tags each mileage reading with the distance PID that produced it.
 */
package zenvolor.obd

enum class VehicleMileageSource {
    ODOMETER,
    DISTANCE_SINCE_CODES_CLEARED,
}
