/*
 * Wraps a PollingCapacityBudget as the value that the profile store saves and loads per route key.
 */
package zenvolor.bt

data class LearnedPollingCapacity(
    val budget: PollingCapacityBudget
)
