/*
 * Result of reading one normalized signal: a display string with optional raw number, unsupported,
 * or an error message.
 */
package zenvolor.diagnostic

import zenvolor.domain.NormalizedSignal

sealed class SignalReadResult {
    data class Success(val signal: NormalizedSignal, val displayValue: String, val rawValue: Double?): SignalReadResult()
    data class Unsupported(val signal: NormalizedSignal): SignalReadResult()
    data class Error(val signal: NormalizedSignal, val message: String): SignalReadResult()
}
