/*
 * Three possible outcomes: Merged, NoOp, or Rejected carrying a reason string.
 */
package zenvolor.vehicle

sealed interface MergeResult {
    object Merged : MergeResult

    object NoOp : MergeResult

    data class Rejected(
        val reason: String,
    ) : MergeResult
}
