/*
 * Declares a single-value enum whose only constant is NOT_YET_MAPPED.
 */
package zenvolor.obd

enum class VehicleMileageAvailability { NOT_YET_MAPPED }
