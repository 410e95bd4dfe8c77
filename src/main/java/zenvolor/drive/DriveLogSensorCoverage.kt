/*
 * Serializable record of one command's coverage: its status, sample count, first and last
 * observation times, and the time it was evaluated.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then take those defaults.
 */
@Serializable
data class DriveLogSensorCoverage(
    val schemaVersion: Int = 1,
    val command: String,
    val name: String,
    val unit: String? = null,
    val visibleOnDashboard: Boolean,
    val advertisedByVehicle: Boolean? = null,
    val status: String,
    val sampleCount: Int,
    val firstObservedAtMs: Long? = null,
    val lastObservedAtMs: Long? = null,
    val evaluatedAtMs: Long,
    val reason: String? = null,
)
