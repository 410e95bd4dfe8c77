/*
 * Decides which OBD PID commands to poll next, through two independent paths. The tiered path runs
 * effectiveSchedule, then selectDueForBatch or selectNextSingle. It stretches each tier's nominal
 * interval when the requested payload rate exceeds the budget, picks the due commands and records
 * their next due times in nextDueAtMs. The string path, next, keeps its own state in
 * lastAttemptAtMs and roundRobinIndex. resetPhysicalSession clears the state of both paths, while
 * reset clears only that of next.
 */
package zenvolor.bt

import zenvolor.obd.PidCommand
import zenvolor.obd.PollTier
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Schedules live PID polling by cadence tier and offers a round-robin picker ([next]) that
 * favours the priority commands, by default 010C and 010D.
 */
class LivePidScheduler(
    private val priorityCommands: Set<String> = setOf("010C", "010D"),
    private val priorityRefreshTargetMs: Long = 2_000L
) {
    /**
     * Keyed by the normalized command string and written only by next.
     */
    private val lastAttemptAtMs = mutableMapOf<String, Long>()
    private val nextDueAtMs = mutableMapOf<PidCommand, Long>()
    private var roundRobinIndex = 0

    /** Computes effective throughput-bounded cadences without changing request priority. */
    fun effectiveSchedule(
        demands: LivePidSubscriptionSnapshot,
        budget: PollingCapacityBudget,
        nowMs: Long
    ): List<EffectiveScheduledPid> {
        val routine = demands.routineDemandByCommand.values
        if (routine.isEmpty()) return emptyList()
        // Payloads per second each tier asks for; for example, two FAST demands give 2 × 1000 /
        // 250 = 8.0.
        val requested = PollTier.entries.associateWith { tier ->
            routine.filter { it.requestedTier == tier }
                .sumOf { 1_000.0 / nominalIntervalMs(tier) }
        }
        val granted = allocatePayloadCapacity(requested, budget.payloadsPerSecond)
        return routine
            .sortedBy { it.command.canonical }
            .map { demand ->
                val nominal = nominalIntervalMs(demand.requestedTier)
                val requestedRate = requested.getValue(demand.requestedTier)
                val grantedRate = granted.getValue(demand.requestedTier)
                // The stretch factor is requested over granted, floored at 1.
                val factor = if (requestedRate <= 0.0 || grantedRate <= 0.0) {
                    1.0
                } else {
                    max(1.0, requestedRate / grantedRate)
                }
                // For example, FAST requested 8.0 and granted 4.5 gives a factor of about 1.78, so
                // 250 × 1.78 rounds up to 445 ms.
                val effective = ceil(nominal.toDouble() * factor).toLong()
                    .coerceAtLeast(nominal)
                EffectiveScheduledPid(demand.command, demand.requestedTier, nominal, effective)
            }
    }

    /**
     * Selects the routine PIDs that are due, earliest due time first and then by command,
     * limited to the budget's batch size, and schedules their next due times.
     */
    fun selectDueForBatch(
        demands: LivePidSubscriptionSnapshot,
        budget: PollingCapacityBudget,
        nowMs: Long
    ): List<EffectiveScheduledPid> {
        val effective = effectiveSchedule(demands, budget, nowMs)
        // Dropping commands that are no longer demanded means a re-added command is due
        // immediately.
        nextDueAtMs.keys.retainAll(effective.map { it.command }.toSet())
        // A command with no recorded due time counts as due and sorts first through
        // Long.MIN_VALUE.
        val due = effective
            .filter { nowMs >= (nextDueAtMs[it.command] ?: Long.MIN_VALUE) }
            .sortedWith(
                compareBy<EffectiveScheduledPid> {
                    nextDueAtMs[it.command] ?: Long.MIN_VALUE
                }.thenBy { it.command.canonical }
            )
            .take(budget.maxBatchSize.coerceAtLeast(1))
        // Only selected commands are rescheduled, so due commands left out keep their older due
        // time and sort ahead next call.
        due.forEach { demand ->
            nextDueAtMs[demand.command] = nowMs + demand.effectiveIntervalMs
        }
        return due
    }

    /** Selects at most one due routine PID using the single-command / non-CAN budget. */
    fun selectNextSingle(
        demands: LivePidSubscriptionSnapshot,
        nowMs: Long
    ): List<EffectiveScheduledPid> = selectDueForBatch(
        demands = demands,
        budget = ConservativePollingBudget.singleOrNonCan,
        nowMs = nowMs
    ).take(1)

    /** Clears all due times and the round-robin state. */
    fun resetPhysicalSession() {
        nextDueAtMs.clear()
        reset()
    }

    /**
     * Pick the next PID hex command such as "010C".
     * - Throws IllegalArgumentException if no usable eligible command remains.
     * - Prefers a priority command whose refresh target has elapsed, least recently attempted first.
     * - Otherwise performs round-robin over the non-priority eligible commands.
     */
    fun next(eligibleCommands: List<String>, nowMs: Long): String {
        val normalized = eligibleCommands
            .map { it.trim().uppercase(Locale.US).replace(" ", "") }
            .filter { it.isNotBlank() }
            .distinct()

        // Checked after normalization, so a list holding only blank strings also throws.
        require(normalized.isNotEmpty()) { "eligibleCommands must not be empty" }

        val eligiblePriorities = normalized
            .filter { it in priorityCommands }
            .filter { command ->
                val lastAttempt = lastAttemptAtMs[command]
                // A priority command qualifies if it was never attempted or its last attempt is at
                // least the refresh target old.
                lastAttempt == null || nowMs - lastAttempt >= priorityRefreshTargetMs
            }

        val nextCommand = if (eligiblePriorities.isNotEmpty()) {
            // Oldest attempt first; ties keep the order of the normalized list.
            eligiblePriorities.minWith(
                compareBy<String> { lastAttemptAtMs[it] ?: Long.MIN_VALUE }
                    .thenBy { normalized.indexOf(it) }
            )
        } else {
            // Coerced because the list may be shorter than on the previous call.
            val startIndex = roundRobinIndex.coerceIn(0, normalized.lastIndex)
            val nonPriorityIndex = normalized.indices
                .map { offset -> (startIndex + offset) % normalized.size }
                .firstOrNull { index -> normalized[index] !in priorityCommands }
            // When every command is a priority one and none is due, the command at startIndex is
            // returned anyway.
            normalized[nonPriorityIndex ?: startIndex]
        }

        val selectedIndex = normalized.indexOf(nextCommand).takeIf { it >= 0 }
            ?: roundRobinIndex
        // A priority pick leaves the rotation over the non-priority commands where it was.
        val keepsRotation = nextCommand in priorityCommands &&
                normalized.any { it !in priorityCommands }
        if (keepsRotation) {
            lastAttemptAtMs[nextCommand] = nowMs
        } else {
            // Wraps around; with three commands and index 2 selected, the rotation restarts at 0.
            roundRobinIndex = (selectedIndex + 1) % normalized.size
            lastAttemptAtMs[nextCommand] = nowMs
        }
        return nextCommand
    }

    /**
     * Leaves nextDueAtMs untouched.
     */
    fun reset() {
        lastAttemptAtMs.clear()
        roundRobinIndex = 0
    }

    /**
     * As rates, 1000 divided by these gives 4, about 1.33, 0.5 and 0.1 payloads per second.
     */
    private fun nominalIntervalMs(tier: PollTier): Long = when (tier) {
        PollTier.FAST -> 250L
        PollTier.MEDIUM -> 750L
        PollTier.SLOW -> 2_000L
        PollTier.EVENT -> 10_000L
    }

    private fun allocatePayloadCapacity(
        requested: Map<PollTier, Double>,
        capacity: Double
    ): Map<PollTier, Double> {
        val active = requested.filterValues { it > 0.0 }.keys.toMutableSet()
        val granted = PollTier.entries.associateWith { 0.0 }.toMutableMap()
        // Capped at total demand, so when capacity exceeds it every tier is granted in full.
        var remaining = min(capacity, requested.values.sum()).coerceAtLeast(0.0)
        // For example, with capacity 5 and requests FAST 8 and SLOW 0.5, the scale is 5 / 7.
        // SLOW's share of about 0.71 covers 0.5, so it is granted and 4.5 remains. FAST then gets
        // its weighted share of 4.5.
        while (active.isNotEmpty() && remaining > 0.0) {
            val totalWeight = active.sumOf { tierWeight(it) }
            val scale = remaining / totalWeight
            val satisfied = active.filter { requested.getValue(it) <= tierWeight(it) * scale }
            // No tier fits in its share, so the rest is split by weight and the loop ends.
            if (satisfied.isEmpty()) {
                active.forEach { granted[it] = tierWeight(it) * scale }
                break
            }
            satisfied.forEach { tier ->
                granted[tier] = requested.getValue(tier)
                remaining -= requested.getValue(tier)
                active.remove(tier)
            }
        }
        return granted
    }

    /**
     * Relative weights used to split capacity between tiers that cannot be fully served.
     */
    private fun tierWeight(tier: PollTier): Double = when (tier) {
        PollTier.FAST -> 6.0
        PollTier.MEDIUM -> 3.0
        PollTier.SLOW, PollTier.EVENT -> 1.0
    }
}
