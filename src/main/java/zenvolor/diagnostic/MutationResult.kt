/*
 * Result of a mutation; the two failure cases carry only a reason and, through out variance, fit
 * any MutationResult<T>.
 */
package zenvolor.diagnostic

sealed interface MutationResult<out T> {
    data class SentAndVerified<T>(val value: T) : MutationResult<T>
    data class SentButUnverified(val reason: String) : MutationResult<Nothing>
    data class NotSent(val reason: String) : MutationResult<Nothing>
}
