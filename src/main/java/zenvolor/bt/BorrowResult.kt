package zenvolor.bt

/**
 * A borrowed route as a tagged result.
 * `Unavailable` = no route was found. Otherwise [Success] carries the value,
 * and `restoration` additionally reports whether and how the route was restored.
 */
sealed interface BorrowResult<out T> {
  data class Success<T>(
    val value: T,
    val restoration: BorrowRestorationOutcome = BorrowRestorationOutcome.Normal,
  ) : BorrowResult<T>

  /**
   * Typed with Nothing so this single object fits any BorrowResult<T>; it carries no restoration.
   */
  data object Unavailable : BorrowResult<Nothing>
}
