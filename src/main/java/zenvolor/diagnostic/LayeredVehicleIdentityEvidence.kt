/*
 * Holds a serializable record of how a vehicle's identity was established: whether a VIN was
 * present with its status and source, optional facts from year to transmission, and required
 * provenance and applicability.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.vehicle.VehicleApplicability
import com.welrivex.dashobd.vehicle.VehicleFieldSource
import com.welrivex.dashobd.vehicle.VehicleFieldStatus
import com.welrivex.dashobd.vehicle.VehicleIdentityProvenance
import kotlinx.serialization.Serializable

/**
 * Only provenance and applicability lack defaults, so decoding input that omits other keys yields
 * false or null for them; nothing here keeps vinPresent consistent with vinStatus or vinSource.
 */
@Serializable
data class LayeredVehicleIdentityEvidence(
    val vinPresent: Boolean = false,
    val vinStatus: VehicleFieldStatus? = null,
    val vinSource: VehicleFieldSource? = null,
    val year: LayeredVehicleFact? = null,
    val make: LayeredVehicleFact? = null,
    val model: LayeredVehicleFact? = null,
    val trim: LayeredVehicleFact? = null,
    val platform: LayeredVehicleFact? = null,
    val engine: LayeredVehicleFact? = null,
    val transmission: LayeredVehicleFact? = null,
    val provenance: VehicleIdentityProvenance,
    val applicability: VehicleApplicability
)
