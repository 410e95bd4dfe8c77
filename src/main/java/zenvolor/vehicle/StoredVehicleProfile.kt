/*
 * Wraps a vehicle profile with its type, optional merge target, last-seen time and optional
 * expiry.
 */
package zenvolor.vehicle

import com.welrivex.dashobd.vehicle.profile.VehicleProfile

data class StoredVehicleProfile
    constructor(
        val profile: VehicleProfile,
        val type: VehicleProfileType,
        val mergedIntoProfileId: VehicleProfileId?,
        val lastSeenAt: Long,
        val expiresAt: Long?,
    ) {
        // Derived from profile.profileId on every read and not stored separately.
        val id: VehicleProfileId
            get() = VehicleProfileId(profile.profileId)
        // True exactly when mergedIntoProfileId is set.
        val isTombstone: Boolean
            get() = mergedIntoProfileId != null
    }
