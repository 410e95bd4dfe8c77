package zenvolor.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Stored record of one repeatable unsupported pattern, keyed by [id].
 */
@Entity(tableName = "repeatable_unsupported")
data class RepeatableUnsupportedRecord(
    @PrimaryKey val id: String,
    val surface: String,
    val vehicleKey: String,
    val adapterProfileId: String,
    val transportType: String,
    val protocol: String,
    val command: String,
    val moduleId: String?,
    val cause: String,
    val definitive: Boolean = true,
    val reason: String,
    val rawSample: String,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
    val seenSessions: Int,
    val lastSessionId: String,
    val appVersion: String,
    val buildType: String,
    val schemaVersion: Int = 1
)
