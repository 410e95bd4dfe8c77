package com.welrivex.dashobd.vehicle

import kotlinx.serialization.Serializable

/** Completeness state for one identity field. */
@Serializable
enum class VehicleFieldStatus {
    /**
     * Serialized by name; keep constant names stable so stored statuses still decode.
     */
    DETECTED,
    MANUAL,
    UNAVAILABLE,
}
