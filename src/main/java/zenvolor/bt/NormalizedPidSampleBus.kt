/*
 * Buffers normalized PID samples in a bounded channel for a single consumer flow, stamping each
 * with an increasing sequence number, and mirrors every sample and status to at most one optional
 * passive tap. tryEmit never suspends: when the buffer is full the sample is dropped and the
 * published drop count goes up. Emission and tap opening and closing all lock the bus, so sequence
 * numbers and tap handoff stay consistent.
 */
package zenvolor.bt

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow

class NormalizedPidSampleBus(capacity: Int = 256) : NormalizedPidSampleSink {
    private val channel = Channel<NormalizedPidObservation>(capacity)
    private val _droppedCount = MutableStateFlow(0L)
    private val droppedCounter = AtomicLong(0)
    /**
     * Guarded by the bus monitor, and incremented even when the channel rejects the sample.
     */
    private var emissionSequence = 0L
    @Volatile
    private var passiveTap: PassivePidTap? = null

    val observations: Flow<NormalizedPidObservation> = channel.receiveAsFlow()
    val samples: Flow<NormalizedPidSample> = observations.map { it.sample }
    val droppedCount: StateFlow<Long> = _droppedCount
    /**
     * Returns the sequence of the last emitted observation, or 0 before any emission.
     */
    @Synchronized
    fun emissionBoundary(): Long = emissionSequence

    // Only one passive tap may be open at a time.
    @Synchronized
    fun openPassiveTap(
        capacity: Int = 512,
        ordered: Boolean = false,
        logOverflow: Boolean = false
    ): PassivePidTap {
        // Throws IllegalArgumentException when a tap is already open.
        require(capacity in 1..4096 && passiveTap == null)
        // The callback clears the field only if it still holds this tap, so closing an old tap
        // cannot detach a newer one.
        val tap = PassivePidTap({ closed ->
            synchronized(this) { if (passiveTap === closed) passiveTap = null }
        }, capacity, ordered, logOverflow)
        passiveTap = tap
        return tap
    }

    @Synchronized
    override fun tryEmit(sample: NormalizedPidSample): Boolean {
        emissionSequence += 1
        val observation = NormalizedPidObservation(emissionSequence, sample)
        val result = channel.trySend(observation)
        // The tap still receives observations that the main channel dropped.
        passiveTap?.offer(observation)
        // After samples 1 to 3 the third may be dropped: droppedCount becomes 1 and consumers see
        // a gap in the sequence.
        if (result.isFailure) _droppedCount.value = droppedCounter.incrementAndGet()
        return result.isSuccess
    }

    @Synchronized
    override fun tryEmitStatus(status: NormalizedPidStatus) {
        passiveTap?.offerStatus(status)
    }

    /**
     * Read without the lock, relying on the volatile field.
     */
    override fun wantsPassiveStatuses(): Boolean = passiveTap != null
}
