/*
 * Result of a gated action: Completed carries the value, Blocked the gate's block, and Rejected a
 * rejection reason.
 */
package zenvolor.entitlement

/** Outcome of a gated commercial action. */
sealed interface CommercialActionResult<out T> {
    data class Completed<T>(val value: T) : CommercialActionResult<T>
    data class Blocked(val gate: FeatureGateResult.Blocked) : CommercialActionResult<Nothing>
    data class Rejected(val reason: CommercialActionRejection) : CommercialActionResult<Nothing>
}
