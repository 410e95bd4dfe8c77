/*
 * Snapshot of polling state for a route that may be null; calibration, sample count and backoff
 * reason have defaults.
 */
package zenvolor.bt

data class AdapterPollingStatus(
    val route: AdapterRouteKey?,
    val mode: PollingMode,
    val budget: PollingCapacityBudget,
    val calibration: CalibrationProgress = CalibrationProgress(),
    val latencySampleCount: Int = 0,
    val backoffReason: String? = null,
)
