/*
 * Pairs a normalized PID sample with the sequence number of its emission.
 */
package zenvolor.bt

data class NormalizedPidObservation(
    val emissionSequence: Long,
    val sample: NormalizedPidSample,
)
