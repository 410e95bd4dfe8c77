/*
 * Models a mileage read as either a reading or the command that yielded none; mileageOrNull
 * unwraps the reading.
 */
package zenvolor.obd

sealed interface VehicleMileageReadResult {
    fun mileageOrNull(): VehicleMileage? =
        (this as? Available)?.mileage

    data class Available(
        val mileage: VehicleMileage,
    ) : VehicleMileageReadResult

    /**
     * The availability reason defaults to NOT_YET_MAPPED.
     */
    data class Unavailable(
        val command: String,
        val availability: VehicleMileageAvailability = VehicleMileageAvailability.NOT_YET_MAPPED,
    ) : VehicleMileageReadResult
}
