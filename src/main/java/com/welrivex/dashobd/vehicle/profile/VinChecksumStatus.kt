/*
 * Four serializable VIN checksum results, each encoded by its constant name when serialized.
 */
package com.welrivex.dashobd.vehicle.profile

import kotlinx.serialization.Serializable

@Serializable
enum class VinChecksumStatus {
    Valid,
    Invalid,
    NotChecked,
    NotApplicable,
}
