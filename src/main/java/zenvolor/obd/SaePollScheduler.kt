/*
 * Splits distinct identifiers into batches of the queue depth, with batch due times spaced evenly
 * across a budget. Cursor walks one such plan and replans when its inputs change or, once the plan
 * is used up, when a budget has passed since its first due time. Each call returns at most one
 * batch of entries that are due.
 */
package zenvolor.obd

object SaePollScheduler {
    class Cursor {
        /**
         * Any change to the distinct order, the depth or the budget forces a new plan.
         */
        private var signature: Triple<List<Int>, Int, Long>? = null
        private var activePlan: SaePollPlan? = null
        private var nextIndex = 0

        fun selectDue(
            visibleSignals: List<Int>,
            maxQueueDepth: Int,
            nowMs: Long,
            cadenceBudgetMs: Long,
        ): SaePollSelection {
            val order = visibleSignals.distinct()
            val nextSignature = Triple(order, maxQueueDepth, cadenceBudgetMs)
            val previous = activePlan
            val exhausted = previous != null && nextIndex >= previous.schedule.size
            // Replan boundary: with the first entry due at 0 and a budget of 1000, an exhausted
            // plan is rebuilt from nowMs 1000.
            val nextBoundary = previous?.schedule?.firstOrNull()?.dueAtMs?.plus(cadenceBudgetMs) ?: nowMs
            if (signature != nextSignature || previous == null || (exhausted && nowMs >= nextBoundary)) {
                signature = nextSignature
                activePlan = plan(order, maxQueueDepth, nowMs, cadenceBudgetMs)
                nextIndex = 0
            }
            val active = requireNotNull(activePlan)
            // Due times never decrease, so takeWhile stops at the first entry that is not yet due.
            val selected = active.schedule.drop(nextIndex)
                .takeWhile { it.dueAtMs <= nowMs }
                .take(active.queueDepth)
            nextIndex += selected.size
            return SaePollSelection(active, selected.map { it.identifier })
        }

        fun reset() {
            signature = null
            activePlan = null
            nextIndex = 0
        }
    }

    fun plan(
        visibleSignals: List<Int>,
        maxQueueDepth: Int,
        cycleStartMs: Long = 0L,
        cadenceBudgetMs: Long = 1_000L,
    ): SaePollPlan {
        require(maxQueueDepth > 0)
        require(cadenceBudgetMs >= 0L)
        val order = visibleSignals.distinct()
        val coercedDepth = minOf(order.size, maxQueueDepth)
        // For example, 5 signals at depth 2 give 3 batches with spacing 500 and due times 0, 0,
        // 500, 500, 1000. Empty input gives depth 0, but nothing is divided by it.
        val cycleCount = if (order.isEmpty()) 0 else (order.size + coercedDepth - 1) / coercedDepth
        // Batches are spread evenly across the budget, the first due at cycleStartMs.
        val spacing = if (cycleCount <= 1) 0L else cadenceBudgetMs / (cycleCount - 1)
        val schedule = order.mapIndexed { index, identifier ->
            SaeScheduledPoll(identifier, cycleStartMs + (index / coercedDepth) * spacing)
        }
        return SaePollPlan(coercedDepth, order, schedule, cadenceBudgetMs)
    }
}
