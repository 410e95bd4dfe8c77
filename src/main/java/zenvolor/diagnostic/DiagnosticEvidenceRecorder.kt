/*
 * Keeps a bounded, lock-guarded buffer of diagnostic evidence events, oldest first. record runs
 * each event through a storage transform, by default storageSafeEvent, outside the lock, then
 * appends it and evicts the oldest entries beyond capacity. Snapshots return copies taken under
 * the same lock, optionally filtered by a query.
 */
package zenvolor.diagnostic

class DiagnosticEvidenceRecorder(
    private val capacity: Int,
    private val storageTransform: (DiagnosticEvidenceEvent) -> DiagnosticEvidenceEvent,
) {
    constructor(capacity: Int = DEFAULT_CAPACITY) : this(capacity, ::storageSafeEvent)

    private val lock = Any()
    private val events = ArrayDeque<DiagnosticEvidenceEvent>()

    fun record(event: DiagnosticEvidenceEvent) {
        // Zero or negative capacity turns recording off entirely; noop() relies on this.
        if (capacity <= 0) return
        runCatching {
            val stored = storageTransform(event)
            synchronized(lock) {
                events += stored
                // With capacity 100, appending a 101st event evicts the first one.
                while (events.size > capacity) events.removeFirst()
            }
        }
        // Failures while transforming or storing the event are swallowed; recording never throws.
    }

    fun snapshot(): List<DiagnosticEvidenceEvent> = synchronized(lock) { events.toList() }

    /**
     * A null query field matches every event; timestamp bounds are inclusive.
     */
    fun snapshot(query: DiagnosticEvidenceQuery): List<DiagnosticEvidenceEvent> = synchronized(lock) {
        events.filterNot { event ->
            query.connectionSessionId?.let { event.connectionSessionId != it } == true ||
                query.driveSessionId?.let { event.driveSessionId != it } == true ||
                query.fromTimestampMs != null && event.timestampMs < query.fromTimestampMs ||
                query.toTimestampMs != null && event.timestampMs > query.toTimestampMs
        }
    }

    fun clear() = synchronized(lock) { events.clear() }

    companion object {
        const val DEFAULT_CAPACITY = 100
        fun noop(): DiagnosticEvidenceRecorder = DiagnosticEvidenceRecorder(capacity = 0)
    }
}
