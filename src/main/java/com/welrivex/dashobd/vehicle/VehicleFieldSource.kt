package com.welrivex.dashobd.vehicle

import kotlinx.serialization.Serializable

/** Provenance for a single vehicle profile field. */
@Serializable
enum class VehicleFieldSource {
    /**
     * Constants serialize by name; renaming or removing one breaks existing serialized values.
     */
    MODE_09_VIN,
    VIN_DECODER,
    OWNED_VEHICLE_EVIDENCE,
    LOCAL_PROFILE,
    MANUAL_OVERRIDE,
    UNAVAILABLE,
}
