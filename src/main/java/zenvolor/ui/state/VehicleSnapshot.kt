/*
 * Carries a vehicle's descriptive details as one serializable value, with every field optional
 * except vehicleType.
 */
package zenvolor.ui.state

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to these defaults; the lowercase "car" still resolves to
 * CAR through VehicleType.fromKey.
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
    val transmissionType: String? = null
)
