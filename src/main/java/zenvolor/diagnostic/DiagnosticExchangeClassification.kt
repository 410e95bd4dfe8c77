/*
 * Holds one diagnostic exchange's outcome plus transport-completion and route-unavailability
 * flags.
 */
package zenvolor.diagnostic

data class DiagnosticExchangeClassification(
    val operationOutcome: DiagnosticEvidenceOutcome,
    val transportCompleted: Boolean,
    val routeUnavailableObserved: Boolean,
)
