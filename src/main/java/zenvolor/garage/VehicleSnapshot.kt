package zenvolor.garage

import kotlinx.serialization.Serializable

/**
 * Vehicle part of a [GarageSnapshot]: the fields of the UI-facing
 * [zenvolor.ui.state.VehicleSnapshot] plus the VIN. Every field has a default, so decoding
 * succeeds when keys are absent.
 */
@Serializable
data class VehicleSnapshot(
    val year: String? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val fuelType: String? = null,
    val connectorType: String? = null,
    val protocolOverride: String? = null,
    val vehicleType: String = "car",
    val engine: String? = null,
    val weightKg: Float? = null,
    val vin: String? = null,
)
