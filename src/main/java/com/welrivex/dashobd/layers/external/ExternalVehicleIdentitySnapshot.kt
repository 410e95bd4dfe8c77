/*
 * Holds a vehicle's optional VIN, make and model year, and rejects any present field that breaks
 * its check by throwing IllegalArgumentException from require.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

// Optional vehicle identity fields; each one that is present is validated on construction.
@Serializable
data class ExternalVehicleIdentitySnapshot(val vin: String?, val make: String?, val modelYear: Int?) {
    init {
        // Null fields skip their checks, so a snapshot with every field null is valid.
        vin?.let {
            require(it.isNotBlank()) { "VIN, if present, must not be blank." }
            require(it.length <= 128) { "VIN exceeds maximum length." }
        }
        make?.let {
            require(it.isNotBlank()) { "Make, if present, must not be blank." }
            require(it.length <= 128) { "Make exceeds maximum length." }
        }
        modelYear?.let {
            // Both bounds are inclusive: 1900 and 2100 pass, 1899 fails.
            require(it in 1900..2100) { "Model year $it is outside the plausible range 1900..2100." }
        }
    }
}
