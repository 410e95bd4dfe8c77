/*
 * Identity of the connected vehicle, keyed by VIN, with optional descriptive details and profile.
 */
package zenvolor.garage

import com.welrivex.dashobd.vehicle.profile.VehicleProfile

data class ConnectedVehicleGarageIdentity(
    val vin: String,
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val trim: String? = null,
    val engine: String? = null,
    val profile: VehicleProfile? = null,
)
