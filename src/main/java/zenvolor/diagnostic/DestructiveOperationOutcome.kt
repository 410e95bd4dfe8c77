/*
 * Models how a destructive operation can end, generic over before-state, result and after-state,
 * so callers can tell proven success from unverified or failed runs.
 */
package zenvolor.diagnostic

sealed interface DestructiveOperationOutcome<out Before, out Result, out After> {
  data class Success<Before, Result, After>(
      val before: Before,
      val result: Result,
      val after: After,
  ) : DestructiveOperationOutcome<Before, Result, After>

  /**
   * A result exists but evidence failed, so either snapshot may be null.
   */
  data class CompletedWithoutEvidence<Before, Result, After>(
      val result: Result,
      val reason: EvidenceFailure,
      val before: Before? = null,
      val after: After? = null,
  ) : DestructiveOperationOutcome<Before, Result, After>

  /**
   * Data-free outcomes use Nothing for all three parameters, so covariance lets them fit any
   * outcome type.
   */
  data class Blocked(val reason: String) : DestructiveOperationOutcome<Nothing, Nothing, Nothing>

  data object Cancelled : DestructiveOperationOutcome<Nothing, Nothing, Nothing>

  data object SessionUnavailable : DestructiveOperationOutcome<Nothing, Nothing, Nothing>

  data class Failed(val reason: OperationFailure) :
      DestructiveOperationOutcome<Nothing, Nothing, Nothing>

  data class OutcomeUnknown(val detail: String) : DestructiveOperationOutcome<Nothing, Nothing, Nothing>
}
