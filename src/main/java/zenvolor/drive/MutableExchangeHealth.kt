/*
 * Counts the outcome, failure streak, response size and time span of drive log exchanges, one
 * record call per exchange, and copies the totals into a DriveLogExchangeHealth through snapshot.
 * Failure streaks follow the exchange's success flag, while outcome counters follow its classified
 * result, so successCount does not come from the same flag that drives failureCount. The snapshot
 * carries the longest failure streak but not the current one.
 */
package zenvolor.drive

import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import kotlin.text.Charsets

internal data class MutableExchangeHealth(
    var exchangeCount: Long = 0,
    var successCount: Long = 0,
    var failureCount: Long = 0,
    var noDataCount: Long = 0,
    var rejectedCount: Long = 0,
    var emptyCount: Long = 0,
    var timeoutCount: Long = 0,
    var transportFailureCount: Long = 0,
    var routeUnavailableCount: Long = 0,
    var responseBytes: Long = 0,
    var consecutiveFailures: Long = 0,
    var maxConsecutiveFailures: Long = 0,
    var firstExchangeAtMs: Long? = null,
    var lastExchangeAtMs: Long? = null,
) {
    fun record(exchange: DriveLogRawExchange) {
        exchangeCount += 1
        // Only the first call sets the start time, because the elvis keeps any earlier value.
        firstExchangeAtMs = firstExchangeAtMs ?: exchange.timestampMs
        lastExchangeAtMs = exchange.timestampMs
        // Counts UTF-8 bytes rather than characters, so "é" adds 2, and a null response adds 0.
        responseBytes += exchange.response?.toByteArray(Charsets.UTF_8)?.size ?: 0
        // Success resets the streak. For fail, fail, success, fail, maxConsecutiveFailures is 2
        // and consecutiveFailures ends at 1.
        if (exchange.success) consecutiveFailures = 0 else {
            failureCount += 1
            consecutiveFailures += 1
            maxConsecutiveFailures = maxOf(maxConsecutiveFailures, consecutiveFailures)
        }
        val classified = exchange.classifiedExchange()
        if (classified.routeUnavailableObserved) routeUnavailableCount += 1
        // Outcomes other than these six raise only exchangeCount.
        when (classified.operationOutcome) {
            DiagnosticEvidenceOutcome.SUCCESS -> successCount += 1
            DiagnosticEvidenceOutcome.NO_DATA -> noDataCount += 1
            DiagnosticEvidenceOutcome.REJECTED -> rejectedCount += 1
            DiagnosticEvidenceOutcome.EMPTY_RESPONSE -> emptyCount += 1
            DiagnosticEvidenceOutcome.TIMEOUT -> timeoutCount += 1
            DiagnosticEvidenceOutcome.TRANSPORT_FAILURE -> transportFailureCount += 1
            else -> Unit
        }
    }
    fun snapshot() = DriveLogExchangeHealth(
        exchangeCount,
        successCount,
        failureCount,
        noDataCount,
        rejectedCount,
        emptyCount,
        timeoutCount,
        transportFailureCount,
        routeUnavailableCount,
        responseBytes,
        maxConsecutiveFailures,
        firstExchangeAtMs,
        lastExchangeAtMs,
    )
}
