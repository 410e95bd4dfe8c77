/*
 * Turns normalized PID observations and unavailable-status reports into timed low-volume events,
 * grouped per connection session and queued in batches. Both observe paths check queue
 * authorization, prefer the sample's own timing over the caller's values, reject inconsistent
 * timestamps, and convert them to milliseconds elapsed since the session origin. They then append
 * to a per-session buffer that flushes once it holds 48 events. At most eight sessions are tracked
 * in insertion order, and the oldest is flushed terminally and retired when another is needed.
 * Emission-sequence gaps and failed queue calls are carried forward as dropped counts and reported
 * as Gap events. Losing authorization clears all state.
 */
package zenvolor.telemetry

import zenvolor.bt.NormalizedPidObservation
import zenvolor.bt.NormalizedPidStatus
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

internal class LiveSampleRuntime(
    private val queue: LiveSampleQueue,
    private val monotonicMs: () -> Long,
) {
    /**
     * Per-connection state: sequence counts successful queue calls, priorDigest is passed into
     * each queue call, lastElapsedMs keeps appended events non-decreasing, and pendingDropped
     * accumulates lost samples until the next append.
     */
    private class Session(val originMs: Long, val binding: LiveSampleQueue) {
        val id: String = TelemetryWire.id()
        var sequence = 0
        var retryAfterMs = 0L
        val buffered = ArrayList<TelemetryClient.TimedEvent>(48)
        var priorDigest: String? = null
        var lastElapsedMs = 0L
        var pendingDropped = 0L
    }

    private val sessions = LinkedHashMap<Long, Session>()
    /**
     * Connection ids at or below this value are refused after an eviction, so a late sample cannot
     * reopen an evicted session.
     */
    private var retiredThrough = Long.MIN_VALUE
    private var lastEmissionSequence: Long? = null
    /**
     * Delivery gaps counted before any session accepts a sample; they move into the next accepting
     * session's pendingDropped.
     */
    private var pendingDeliveryDropped = 0L

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun observe(observation: NormalizedPidObservation, hasVerifiedCanResponder: Boolean) {
        if (!queue.authorized()) { reset(); return }
        val last = lastEmissionSequence
        // Example: last 10 and new 14 adds 3 missed emissions; the running total is capped at one
        // million.
        if (last != null && observation.emissionSequence > last + 1) {
            pendingDeliveryDropped = (
                pendingDeliveryDropped + observation.emissionSequence - last - 1
                ).coerceAtMost(1_000_000L)
        }
        lastEmissionSequence = observation.emissionSequence
        val sample = observation.sample
        val timing = sample.telemetryTiming
        // Without a verified responder the observation is dropped, but the emission sequence above
        // has already been recorded.
        val authorized = timing?.verifiedCanResponder ?: hasVerifiedCanResponder
        if (!authorized) return
        val observedMs = timing?.observedMs ?: monotonicMs()
        val pollStartMs = timing?.pollStartMs ?: sample.pollStartMonotonicMs
        val pollEndMs = timing?.pollEndMs ?: sample.pollEndMonotonicMs
        // Origin comes from the timing, else from an existing session for this connection, else
        // from the poll start, so an untimed first poll starts at elapsed zero.
        val originMs = timing?.sessionOriginMs ?: (
            sessions[sample.connectionSessionId]?.originMs ?: pollStartMs
            )
        // Requires 0 ≤ origin ≤ pollStart ≤ pollEnd ≤ observed, so every elapsed value below is
        // non-negative.
        if (originMs < 0 || pollStartMs < originMs || pollEndMs < pollStartMs ||
            observedMs < pollEndMs
        ) return
        val observedElapsedMs = observedMs - originMs
        val pollStartElapsedMs = pollStartMs - originMs
        val pollEndElapsedMs = pollEndMs - originMs
        if (!LivePidCollectors.observedValid(
                sample, observedElapsedMs, pollStartElapsedMs, pollEndElapsedMs
            )
        ) return
        val session = session(sample.connectionSessionId, originMs) ?: return
        // Observations older than the last appended event are dropped without being counted as
        // gaps.
        if (observedElapsedMs < session.lastElapsedMs) return
        // The global gap count moves only once a session accepts the sample, so rejected samples
        // leave it pending.
        session.pendingDropped = (session.pendingDropped + pendingDeliveryDropped)
            .coerceAtMost(1_000_000L)
        pendingDeliveryDropped = 0
        // A missing module id or a null signal drops the sample after the gap has already moved to
        // the session, so the gap is reported with the next appended event.
        val signal = LivePidCollectors.observed(
            sample, session.binding.moduleId(sample.sourceEcu, session.id) ?: return,
            observedElapsedMs, pollStartElapsedMs, pollEndElapsedMs
        ) ?: return
        append(session, observedElapsedMs, signal)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun observeStatus(status: NormalizedPidStatus, hasVerifiedCanResponder: Boolean) {
        if (!queue.authorized()) { reset(); return }
        val timing = status.telemetryTiming
        val authorized = timing?.verifiedCanResponder ?: hasVerifiedCanResponder
        if (!authorized) return
        val observedMs = timing?.observedMs ?: monotonicMs()
        val pollStartMs = timing?.pollStartMs ?: status.pollStartMonotonicMs
        val pollEndMs = timing?.pollEndMs ?: status.pollEndMonotonicMs
        val originMs = timing?.sessionOriginMs ?: (
            sessions[status.connectionSessionId]?.originMs ?: pollStartMs
            )
        if (originMs < 0 || pollStartMs < originMs || pollEndMs < pollStartMs ||
            observedMs < pollEndMs
        ) return
        val observedElapsedMs = observedMs - originMs
        val pollStartElapsedMs = pollStartMs - originMs
        val pollEndElapsedMs = pollEndMs - originMs
        if (!LivePidCollectors.unavailableValid(
                status, observedElapsedMs, pollStartElapsedMs, pollEndElapsedMs
            )
        ) return
        val session = session(status.connectionSessionId, originMs) ?: return
        if (observedElapsedMs < session.lastElapsedMs) return
        // Status reports pass no source ECU to moduleId and do not track emission-sequence gaps.
        val signal = LivePidCollectors.unavailable(
            status, session.binding.moduleId(null, session.id) ?: return, observedElapsedMs,
            pollStartElapsedMs, pollEndElapsedMs
        ) ?: return
        append(session, observedElapsedMs, signal)
    }

    private fun session(source: Long, origin: Long): Session? {
        val existing = sessions[source]
        // An existing id with a different origin is rejected rather than replaced, so one id keeps
        // one time base.
        if (existing != null) return existing.takeIf { it.originMs == origin }
        if (source <= retiredThrough) return null
        if (sessions.size == 8) {
            // Evict the oldest session and refuse to reopen any id up to it.
            val evicted = sessions.entries.first()
            flush(evicted.value, terminal = true)
            sessions.remove(evicted.key)
            retiredThrough = maxOf(retiredThrough, evicted.key)
        }
        // Each session keeps the queue snapshot taken at its creation and uses it for module ids
        // and queuing.
        return Session(origin, queue.snapshot()).also { sessions[source] = it }
    }

    private fun append(session: Session, elapsedMs: Long, signal: LowVolumeEvent.Signal) {
        // The Gap spans from the previous event's elapsed time to this one and is timestamped with
        // this event.
        if (session.pendingDropped > 0) {
            session.buffered += TelemetryClient.TimedEvent(
                elapsedMs, LowVolumeEvent.Gap(session.lastElapsedMs, elapsedMs, session.pendingDropped)
            )
            session.pendingDropped = 0
        }
        session.buffered += TelemetryClient.TimedEvent(elapsedMs, signal)
        session.lastElapsedMs = elapsedMs
        // A non-terminal flush can be skipped during backoff, so the buffer may grow past 48 until
        // a later flush succeeds or fails.
        if (session.buffered.size >= 48) flush(session, terminal = false)
    }

    fun flush(terminal: Boolean) {
        if (!queue.authorized()) { reset(); return }
        sessions.values.forEach { flush(it, terminal) }
        // After a terminal flush all sessions, retired ids and gap counters are forgotten.
        if (terminal) reset()
    }

    private fun flush(session: Session, terminal: Boolean) {
        // An empty batch is never sent; a terminal flush ignores the backoff, as it is the session's last chance.
        if (session.buffered.isEmpty() || (!terminal && monotonicMs() < session.retryAfterMs)) return
        val batch = session.buffered.toList()
        try {
            session.priorDigest = session.binding.queue(
                session.id, session.sequence, batch, session.priorDigest, terminal
            )
            // Sequence and digest advance only when queuing succeeds.
            session.sequence += 1
            session.buffered.clear()
        } catch (e: Exception) {
            // On failure the batch is discarded and counted as dropped, with Gap events adding
            // their own counts and other events one each. The sequence is unchanged, and
            // non-terminal flushes pause for 30 seconds.
            session.pendingDropped = (
                session.pendingDropped + batch.sumOf { when (val event = it.event) {
                    is LowVolumeEvent.Gap -> event.droppedSamples
                    else -> 1L
                } }
            ).coerceAtMost(1_000_000L)
            session.buffered.clear()
            session.retryAfterMs = monotonicMs() + 30_000L
        }
    }

    fun finish() = flush(true)
    fun withdraw() = reset()

    private fun reset() {
        sessions.clear()
        retiredThrough = Long.MIN_VALUE
        lastEmissionSequence = null
        pendingDeliveryDropped = 0
    }
}
