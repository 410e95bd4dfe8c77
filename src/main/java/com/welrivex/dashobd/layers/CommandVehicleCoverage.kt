/*
 * Coverage levels that an operation can have for a vehicle.
 */
package com.welrivex.dashobd.layers

enum class CommandVehicleCoverage {
    ALLOWED,
    VERIFIED_SOURCE_ONLY,
    EXCLUDED,
}
