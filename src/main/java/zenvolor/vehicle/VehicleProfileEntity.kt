package zenvolor.vehicle

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room row for one saved or temporary vehicle profile.
 */
@Entity(tableName = "vehicle_profiles")
data class VehicleProfileEntity(
    @PrimaryKey
    val profileId: String,

    /** VIN of the vehicle, or null when none is known. */
    val vin: String?,

    /** Last update time. */
    val updatedAt: Long,

    /** Serialized profile. */
    val profileJson: String,

    /** [VehicleProfileType] name. */
    val type: String = VehicleProfileType.SAVED.name,

    /** Profile this one was merged into, or null. */
    val mergedIntoProfileId: String? = null,

    /** Last-seen time; defaults to [updatedAt]. */
    val lastSeenAt: Long = updatedAt,

    /** Expiry time, or null when none is set. */
    val expiresAt: Long? = null,
)
