/*
 * Pairs a detected value with its status and source; unavailable() builds the empty case, where
 * the value is null.
 */
package com.welrivex.dashobd.vehicle

data class DetectedVehicleField<T>(
    val value: T?,
    val status: VehicleFieldStatus,
    val source: VehicleFieldSource
) {
    companion object {
        fun <T> unavailable() = DetectedVehicleField<T>(
            value = null,
            status = VehicleFieldStatus.UNAVAILABLE,
            source = VehicleFieldSource.UNAVAILABLE
        )
    }
}
