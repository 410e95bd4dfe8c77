/*
 * Records one polling request's outcome; by default it is a single complete batch with no failure,
 * no borrowed traffic and zero utilization.
 */
package zenvolor.bt

data class PollingRequestObservation(
    val latencyMs: Long,
    val decodedCommands: Set<String>,
    val transportFailure: Boolean = false,
    val borrowedTraffic: Boolean = false,
    val batchSize: Int = 1,
    val batchComplete: Boolean = true,
    val utilization: Double = 0.0,
)
