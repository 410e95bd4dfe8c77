/*
 * Receives copies of bus traffic without back-pressure: each offer is a non-suspending send, and a
 * full buffer adds to a loss counter instead of blocking the sender. An unordered tap uses
 * separate observation and status channels, so their relative order is lost. An ordered tap puts
 * both on one event channel. Consumers must collect the flows that match the mode, because the
 * others stay empty.
 */
package zenvolor.bt

import android.util.Log
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class PassivePidTap(
    private val onClose: (PassivePidTap) -> Unit,
    capacity: Int,
    private val ordered: Boolean,
    private val logOverflow: Boolean = false
) : Closeable {
    /**
     * Each channel gets its own buffer of the given capacity.
     */
    private val channel = Channel<NormalizedPidObservation>(capacity)
    private val statusChannel = Channel<NormalizedPidStatus>(capacity)
    private val eventChannel = Channel<PassivePidEvent>(capacity)
    private val losses = AtomicLong()

    val observations: Flow<NormalizedPidObservation> = channel.receiveAsFlow()
    val statuses: Flow<NormalizedPidStatus> = statusChannel.receiveAsFlow()
    val events: Flow<PassivePidEvent> = eventChannel.receiveAsFlow()
    val droppedCount: Long get() = losses.get()

    // Ordered taps interleave observations and statuses on the single event channel.
    internal fun offer(observation: NormalizedPidObservation) {
        // A send to a full or closed channel fails and counts as a loss.
        val result = if (ordered) eventChannel.trySend(PassivePidEvent.Observation(observation))
        else channel.trySend(observation); if (result.isFailure) lost()
    }

    private fun lost() {
        val total = losses.incrementAndGet()
        if (logOverflow) Log.w("PassivePidTap", "passive tap buffer full, $total lost")
    }

    internal fun offerStatus(status: NormalizedPidStatus) {
        val result = if (ordered) eventChannel.trySend(PassivePidEvent.Status(status))
        else statusChannel.trySend(status); if (result.isFailure) lost()
    }

    override fun close() {
        // Detaches from the owner first, so no new offers arrive while the channels close.
        onClose(this)
        channel.close()
        statusChannel.close()
        eventChannel.close()
    }
}
