package zenvolor.bt

import zenvolor.vehicle.VehicleProfileId

/**
 * Identity under which definitive no-data evidence is shared across sessions. [Unknown] scopes are
 * tied to a single connection generation.
 */
sealed interface UnsupportedEvidenceScope {
    /**
     * The constructor is private, so Known values are created only inside this declaration.
     */
    data class Known private constructor(
        val vehicle: VehicleProfileId,
        val route: AdapterRouteKey,
    ) : UnsupportedEvidenceScope {
        companion object {
            /** The scope of a vehicle resolved to its profile, on an identified adapter route. */
            fun of(vehicle: VehicleProfileId, route: AdapterRouteKey): Known = Known(vehicle, route)
        }
    }
    data class Unknown(val connectionGeneration: Long, val route: AdapterRouteKey) : UnsupportedEvidenceScope
}
