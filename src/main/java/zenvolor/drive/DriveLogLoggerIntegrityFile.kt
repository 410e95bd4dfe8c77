/*
 * Holds one logging run's integrity summary as an immutable serializable record: frame and sample
 * counts, frame timing and largest gap, sensor coverage counts, scan and DTC status text, archive
 * completion, and truncation and drop tallies.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any absent field that has a default (loggingMode
 * becomes "normal", drop counts become 0). Fields without defaults, such as schemaVersion or
 * quality, must be present or decoding fails.
 */
@Serializable
internal data class DriveLogLoggerIntegrityFile(
    val schemaVersion: Int,
    val loggingMode: String = "normal",
    val frameCount: Long,
    val emptyFrameCount: Long,
    val sampledValueCount: Long,
    val stablePollingReached: Boolean = false,
    val coverageMeasured: Boolean = false,
    val firstFrameAtMs: Long? = null,
    val lastFrameAtMs: Long? = null,
    val maxFrameGapMs: Long,
    val exposedSensorCount: Int,
    val applicableSensorCount: Int,
    val configuredVisibleSensorCount: Int = 0,
    val observedSensorCount: Int,
    val preScanStatus: String? = null,
    val postScanStatus: String,
    val quality: String,
    val dtcStatus: String,
    val dtcEvidenceSource: String,
    val archiveCompleted: Boolean,
    val truncated: Boolean = false,
    val truncationReason: String? = null,
    val firstDroppedAtMs: Long? = null,
    val droppedRecordCount: Long = 0L,
    val droppedByteCount: Long = 0L,
    val droppedNormalizedSampleCount: Long = 0L,
    val firstNormalizedDropAtMs: Long? = null,
    val lastNormalizedDropAtMs: Long? = null,
    val maxUnexpectedNormalizedGapMs: Long = 0L,
)
