/*
 * Wraps an observation or a status so that one stream can carry both.
 */
package zenvolor.bt

sealed interface PassivePidEvent {
    data class Observation(val observation: NormalizedPidObservation) : PassivePidEvent

    data class Status(val status: NormalizedPidStatus) : PassivePidEvent
}
