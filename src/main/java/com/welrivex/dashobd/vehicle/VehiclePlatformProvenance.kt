package com.welrivex.dashobd.vehicle

/**
 * Why a [VehiclePlatformMatch] resolved the way it did. The two origins are
 * deliberately never collapsed into one another: corroboration is NOT detection,
 * and platform applicability is NOT evidence about this specific vehicle.
 */
enum class VehiclePlatformProvenance {
    /**
     * The resolved identity is corroborated by a documented, owner-reported real
     * vehicle result.
     */
    OWNED_VEHICLE_EVIDENCE,

    /**
     * A known platform descriptor makes the platform identity precise enough to
     * act on for diagnostic-profile selection/display, but no owner-reported
     * real-vehicle result exists for this specific `(model, model-year)`. Never a
     * fake detection result.
     */
    PLATFORM_APPLICABILITY_ONLY,
}
