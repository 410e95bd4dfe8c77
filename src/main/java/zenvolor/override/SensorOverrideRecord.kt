/*
 * Record of one sensor override's signals and confidence; appliedAtMs defaults to wall-clock
 * milliseconds at construction, both flags to false.
 */
package zenvolor.override

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal

data class SensorOverrideRecord(
    val id: String,
    val slotSignal: NormalizedSignal,
    val originalSignal: NormalizedSignal,
    val overrideSignal: NormalizedSignal,
    val confidence: ConfidenceLevel,
    val isUserConfirmed: Boolean = false,
    val appliedAtMs: Long = System.currentTimeMillis(),
    val warningShown: Boolean = false
)
