/*
 * Serializable timestamped label whose UTC text defaults to the ISO-8601 form of its
 * epoch-millisecond timestamp.
 */
package zenvolor.drive

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DriveLogEventMarker(
    val schemaVersion: Int = 1,
    val timestampMs: Long,
    val timestampUtc: String = Instant.ofEpochMilli(timestampMs).toString(),
    val label: String,
)
