/*
 * Tracks when a sensor was first and last seen, counting only samples passed to record.
 */
package zenvolor.drive

internal data class SensorObservation(
    val firstObservedAtMs: Long,
    var lastObservedAtMs: Long = firstObservedAtMs,
    var sampleCount: Int = 0,
) {
    fun record(timestampMs: Long) {
        lastObservedAtMs = timestampMs
        sampleCount += 1
    }
}
