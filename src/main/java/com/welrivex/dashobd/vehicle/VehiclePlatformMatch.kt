package com.welrivex.dashobd.vehicle

/**
 * Outcome of resolving `(make, model, model-year)` to a deliberately conservative
 * platform identity.
 *
 * A resolved [VehiclePlatformMatch] is a candidate identity, NOT evidence that any
 * particular ECU, transport, gateway, part number, protocol value, or CAN ID is
 * correct for the physical vehicle. Only [VehiclePlatformProvenance.OWNED_VEHICLE_EVIDENCE]
 * may be used to assert that stronger claim. Unsupported, contradictory, or
 * insufficient inputs MUST resolve to no match at all, never a wrong platform guess.
 */
data class VehiclePlatformMatch(
    val platform: String,
    val provenance: VehiclePlatformProvenance,
    val evidenceId: String?,
)
