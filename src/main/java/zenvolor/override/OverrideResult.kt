/*
 * Closed set of three outcomes: an applied record, a textual block reason, or a warning.
 */
package zenvolor.override

sealed class OverrideResult {
    data class Applied(val record: SensorOverrideRecord) : OverrideResult()
    data class Blocked(val reason: String) : OverrideResult()
    data class RequiresWarning(val warning: OverrideWarning) : OverrideResult()
}
