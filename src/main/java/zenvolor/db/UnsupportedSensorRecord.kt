package zenvolor.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored record of one command confirmed unsupported (NO DATA) on one vehicle, keyed by [id].
 */
@Entity(tableName = "unsupported_sensor")
data class UnsupportedSensorRecord(
    @PrimaryKey val id: String,
    val vehicleKey: String,
    val command: String,
    val confirmedAt: Long
)
