/*
 * Models obtaining a VIN as a closed set of states: not yet tried, an attempt in flight, acquired,
 * a retryable failure, automatic attempts exhausted, or definitively unavailable.
 */
package zenvolor.bt

import zenvolor.diagnostic.DiagnosticEvidenceOutcome

sealed interface VinResolutionState {
    data object NotAttempted : VinResolutionState
    data class InFlight(val attemptNumber: Int, val origin: VinAttemptOrigin) : VinResolutionState
    data class Acquired(val vin: String) : VinResolutionState
    /**
     * Pairs the attempts used with their automatic cap, a monotonic-clock millisecond time and the
     * outcome that caused the failure.
     */
    data class RetryableFailure(
        val attemptsUsed: Int,
        val maxAutomaticAttempts: Int,
        val nextEligibleAtMonotonicMs: Long,
        val outcome: DiagnosticEvidenceOutcome,
    ) : VinResolutionState
    data class AutomaticAttemptsExhausted(
        val attemptsUsed: Int,
        val lastOutcome: DiagnosticEvidenceOutcome,
    ) : VinResolutionState
    data object DefinitivelyUnavailable : VinResolutionState
}
