package zenvolor.ui.garage

import kotlinx.serialization.Serializable
import zenvolor.garage.VehicleSnapshot

/**
 * The part of a stored [zenvolor.garage.GarageSnapshot] the garage list reads: only its vehicle.
 * Decoded with ignoreUnknownKeys, so the cluster, UI preference and profile keys are skipped.
 */
@Serializable
internal data class SimpleGarageSnapshot(
    val vehicle: VehicleSnapshot,
)
