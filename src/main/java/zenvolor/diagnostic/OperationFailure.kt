/*
 * Sealed set of operation failure cases, each carrying one text field.
 */
package zenvolor.diagnostic

sealed interface OperationFailure {
    data class NotSent(val reason: String) : OperationFailure
    data class PreEvidenceUnavailable(val detail: String) : OperationFailure
}
