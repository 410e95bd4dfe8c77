/*
 * Outcomes of a Mode 04 clear: not sent, sent and verified, or sent without full verification,
 * possibly with partial results.
 */
package zenvolor.obd

sealed interface Mode04ExecutionResult {
    data class NotSent(val reason: String) : Mode04ExecutionResult
    data class SentAndVerified(val verification: Mode04VerificationResult) : Mode04ExecutionResult
    data class SentButUnverified(
        val reason: String,
        internal val partialVerification: Mode04VerificationResult? = null,
    ) : Mode04ExecutionResult
}
