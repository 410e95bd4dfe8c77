package zenvolor.bt

import zenvolor.vehicle.VehicleProfileId

/**
 * A vehicle profile paired with the connection generation it was resolved
 * from.
 */
public data class ConnectionIdentityResolution internal constructor(
    val sourceConnectionGeneration: Long,
    val profileId: VehicleProfileId,
)
