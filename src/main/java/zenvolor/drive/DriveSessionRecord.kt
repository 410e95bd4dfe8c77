/*
 * Holds one drive session's start and end times, running speed, rpm and coolant extremes, and its
 * count of numeric samples.
 */
package zenvolor.drive

data class DriveSessionRecord(
    val sessionId: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val peakRpm: Int? = null,
    val peakSpeedKph: Int? = null,
    val minCoolantTempC: Int? = null,
    val maxCoolantTempC: Int? = null,
    val signalSampleCount: Int = 0
) {
    /**
     * Null until endedAt is set; for example, a start of 1000 and an end of 4500 give 3500.
     */
    val durationMs: Long?
        get() = endedAt?.minus(startedAt)
}
