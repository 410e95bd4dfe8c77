/*
 * Serializable pairing of one millisecond timestamp with the sample values recorded at it.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
data class DriveLogSample(
    val timestampMs: Long,
    val values: List<DriveLogSampleValue>,
)
