/*
 * Pairs a kilometre count with its source and builds display text naming that source.
 */
package zenvolor.obd

data class VehicleMileage(val kilometers: Int, val source: VehicleMileageSource) {
    val displayText: String
        get() = when (source) {
            VehicleMileageSource.ODOMETER -> "$kilometers km reported"
            VehicleMileageSource.DISTANCE_SINCE_CODES_CLEARED -> "$kilometers km since codes cleared"
        }
}
