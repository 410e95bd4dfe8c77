package zenvolor.bt

import zenvolor.vehicle.VehicleProfileId

/**
 * A vehicle profile paired with the connection generation it was resolved
 * from. The constructor is private.
 */
public data class ConnectionIdentityResolution private constructor(
    val sourceConnectionGeneration: Long,
    val profileId: VehicleProfileId,
)
