/*
 * Pairs a normalized signal with its source PID or ID, support flag, confidence and refresh rate.
 */
package zenvolor.diagnostic

import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.NormalizedSignal

data class SignalCapability(
    val signal: NormalizedSignal,
    val sourcePidOrId: String,
    val isSupported: Boolean,
    val confidence: ConfidenceLevel,
    val refreshRateHz: Double = 0.0
)
