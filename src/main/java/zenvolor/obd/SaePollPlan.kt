/*
 * Immutable result of plan: effective batch size, distinct order, per-identifier due times and the
 * budget.
 */
package zenvolor.obd

data class SaePollPlan(
    val queueDepth: Int,
    val roundRobinOrder: List<Int>,
    val schedule: List<SaeScheduledPoll>,
    val cadenceBudgetMs: Long,
)
