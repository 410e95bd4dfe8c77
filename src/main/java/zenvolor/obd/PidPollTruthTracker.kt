package zenvolor.obd

/**
 * Adapter-layer accountant for live PID polling.
 *
 * Requested, physically completed, positively semantic and visibly published are intentionally distinct.
 * Only accepted visible publication timestamps contribute to sampling cadence; out-of-order samples
 * are not recorded.
 */
class PidPollTruthTracker(
    private val freshForMs: Long = 2_000L,
    private val maximumCadenceGapMs: Long = 3_000L
) {
    private val metrics = linkedMapOf<String, MutableMetrics>()
    private val publicationEvents = mutableListOf<PidPublicationEvent>()
    /**
     * Pre-incremented, so event ids start at 1 after each generation change or reset.
     */
    private var nextPublicationAttemptId = 0L
    private var visibleCommands: Set<String>? = null
    private var generation: Long = 0

    init {
        require(freshForMs >= 0)
        require(maximumCadenceGapMs >= 0)
    }

    @Synchronized
    fun beginGeneration(nextGeneration: Long) {
        // Any different value clears history, including a lower one.
        require(nextGeneration >= 0)
        // Re-entering the current generation keeps its history.
        if (nextGeneration == generation) return
        generation = nextGeneration
        metrics.clear()
        publicationEvents.clear()
        nextPublicationAttemptId = 0L
    }

    /** Clears transient transport/publication history without inventing a SAE terminal outcome. */
    @Synchronized
    fun resetForPolicyChange() {
        // The generation is kept, so later events and faults still carry it.
        metrics.clear()
        publicationEvents.clear()
        nextPublicationAttemptId = 0L
    }

    /** Restricts publication to the given commands; until configured, every command is visible. */
    @Synchronized
    fun configureVisible(commands: Set<String>) {
        // Blank entries throw, and entries differing only by case or whitespace collapse into one.
        visibleCommands = commands.mapTo(linkedSetOf(), ::canonical)
    }

    @Synchronized
    fun recordRequested(command: String, atMs: Long? = null) {
        require(atMs == null || atMs >= 0)
        row(command).apply {
            requested += 1
            if (atMs != null) lastRequestedAtMs = atMs
        }
    }

    @Synchronized
    fun recordTerminal(command: String, outcome: SaeOutcome, rawResponseSeen: Boolean, completedAtMs: Long) {
        require(completedAtMs >= 0)
        row(command).apply {
            // Cancel/stale may be completed by the transport but is not an ECU failure.
            if (rawResponseSeen) physicalCompleted += 1
            lastTerminal = outcome
            lastTerminalAtMs = completedAtMs
            when (outcome) {
                SaeOutcome.POSITIVE -> positive += 1
                SaeOutcome.VALID_EMPTY -> validEmpty += 1
                SaeOutcome.ECU_NEGATIVE_RESPONSE -> negative += 1
                SaeOutcome.TIMEOUT, SaeOutcome.TRANSPORT_LOSS -> timeout += 1
                SaeOutcome.MALFORMED_RESPONSE, SaeOutcome.PARSER_REJECTED -> malformed += 1
                SaeOutcome.UNSUPPORTED_RESPONSE -> unsupported += 1
                SaeOutcome.CANCELLED, SaeOutcome.STALE_GENERATION, SaeOutcome.OUTCOME_UNKNOWN -> Unit
            }
        }
    }

    /**
     * Convenience for callers that do not distinguish semantic parsing from dashboard publication.
     */
    @Synchronized
    fun recordPositive(command: String, value: Double, unit: String, source: String, atMs: Long) {
        recordSemanticPositive(command, value, unit, source, atMs)
        recordPublication(command, value, unit, source, atMs)
    }

    @Synchronized
    fun recordSemanticPositive(command: String, value: Double, unit: String, source: String, atMs: Long) {
        require(value.isFinite()); require(unit.isNotBlank()); require(source.isNotBlank())
        recordTerminal(command, SaeOutcome.POSITIVE, rawResponseSeen = true, completedAtMs = atMs)
    }

    /** The sole path that adds sample timestamps and so can make a command fresh. */
    @Synchronized
    fun recordPublication(command: String, value: Double, unit: String, source: String, atMs: Long) {
        require(value.isFinite()); require(unit.isNotBlank()); require(source.isNotBlank())
        // Hidden commands get no row, counter or event here. recordPositive still counts their
        // semantic positive.
        if (!isVisible(command)) return
        val key = canonical(command)
        row(key).publishedPositive += 1
        publicationEvents += PidPublicationEvent(
            ++nextPublicationAttemptId, key, generation, value, source, atMs
        )
        // Only non-decreasing timestamps are kept, and equal ones add a zero interval. An
        // out-of-order publication is still counted and emitted as an event, but it adds no sample
        // time.
        row(key).sampleTimes.apply { if (isEmpty() || atMs >= last()) add(atMs) }
    }

    @Synchronized
    fun snapshot(command: String, nowMs: Long): PidPollMetricsSnapshot {
        require(nowMs >= 0)
        // Unknown commands yield an all-zero snapshot without creating a row.
        val m = metrics[canonical(command)] ?: MutableMetrics()
        val latest = m.sampleTimes.lastOrNull()
        // A clock earlier than the latest sample is clamped to age 0 instead of going negative.
        val age = latest?.let { (nowMs - it).coerceAtLeast(0L) }
        val maxInterval = m.sampleTimes.zipWithNext { a, b -> b - a }.maxOrNull()
        val freshness = when {
            latest == null -> SignalFreshness.UNAVAILABLE
            age != null && age > freshForMs -> SignalFreshness.STALE
            // A single sample cannot show a cadence, so a recent lone sample is RETAINED rather
            // than FRESH.
            m.sampleTimes.size < 2 -> SignalFreshness.RETAINED
            // The widest gap is taken over the whole retained history. Samples at 0, 1000 and 5000
            // give a 4000 gap, which exceeds the default 3000, so the command stays STALE even
            // while recent until a generation change or reset clears the history.
            maxInterval != null && maxInterval > maximumCadenceGapMs -> SignalFreshness.STALE
            else -> SignalFreshness.FRESH
        }
        return PidPollMetricsSnapshot(
            m.requested, m.physicalCompleted, m.positive, m.publishedPositive, m.validEmpty,
            m.negative, m.timeout, m.malformed, m.unsupported, generation, age,
            maxInterval, freshness, freshness == SignalFreshness.FRESH,
            m.lastTerminal in setOf(SaeOutcome.TIMEOUT, SaeOutcome.TRANSPORT_LOSS)
        )
    }

    /** Single-pass observation of several commands. */
    @Synchronized
    fun snapshotAll(commands: Set<String>, nowMs: Long): Map<String, PidPollMetricsSnapshot> =
        commands.associate { canonical(it) to snapshot(it, nowMs) }

    @Synchronized
    fun publicationEvents(): List<PidPublicationEvent> =
        publicationEvents.toList()

    /** Builds a sample stamped with the last publication time and the current freshness. */
    @Synchronized
    fun sample(command: String, value: Double, unit: String, source: String, nowMs: Long): SignalSample {
        val s = snapshot(command, nowMs)
        return SignalSample(
            value, unit, source, generation, nowMs - (s.sampleAgeMs ?: 0L), s.freshness
        )
    }

    /** A newer request supersedes an older unfinished one; only the current exact watchdog expiry faults. */
    @Synchronized
    fun acquisitionFault(
        command: String,
        nowMs: Long,
        watchdogMs: Long
    ): PidAcquisitionFault? {
        require(nowMs >= 0)
        require(watchdogMs >= 0)

        val key = canonical(command)
        val row = metrics[key] ?: return null
        val requestedAt = row.lastRequestedAtMs ?: return null
        val terminalAt = row.lastTerminalAtMs
        // Same-boundary terminals also supersede a same-boundary request.
        if (terminalAt != null && terminalAt >= requestedAt) return null
        // The expiry boundary itself is not a fault: a request at 1000 with a 500 watchdog faults
        // only when nowMs exceeds 1500. A clock before the request never faults.
        if (nowMs < requestedAt || nowMs - requestedAt <= watchdogMs) return null
        return PidAcquisitionFault(
            PidAcquisitionFaultType.ACQUISITION_WATCHDOG, key, generation, requestedAt, nowMs
        )
    }

    @Synchronized
    fun oldestAcquisitionFault(nowMs: Long, watchdogMs: Long): PidAcquisitionFault? =
        metrics.keys.mapNotNull { acquisitionFault(it, nowMs, watchdogMs) }
            .minWithOrNull(compareBy({ it.requestedAtMs }, { it.command }))

    private fun row(command: String) = metrics.getOrPut(canonical(command)) { MutableMetrics() }

    private fun isVisible(command: String) = visibleCommands?.contains(canonical(command)) ?: true

    /** Canonical OBD command form; whitespace is not part of command identity. */
    private fun canonical(command: String): String =
        command.filterNot { it.isWhitespace() }.uppercase().also { require(it.isNotBlank()) { "command must not be blank" } }

    private data class MutableMetrics(
        var requested: Int = 0,
        var physicalCompleted: Int = 0,
        var positive: Int = 0,
        var publishedPositive: Int = 0,
        var validEmpty: Int = 0,
        var negative: Int = 0,
        var timeout: Int = 0,
        var malformed: Int = 0,
        var unsupported: Int = 0,
        var lastTerminal: SaeOutcome? = null,
        var lastRequestedAtMs: Long? = null,
        var lastTerminalAtMs: Long? = null,
        // Accepted publication timestamps for rate/freshness. Failures never remove timestamps.
        val sampleTimes: MutableList<Long> = mutableListOf()
    )
}
