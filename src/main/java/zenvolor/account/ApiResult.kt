/*
 * Wraps an API outcome as a value or an ApiFailure, each with an optional HTTP status.
 */
package zenvolor.account

import androidx.compose.runtime.Immutable

@Immutable
sealed interface ApiResult<out T> {
    @Immutable
    data class Success<T>(val value: T, val httpStatus: Int? = null) : ApiResult<T>

    data class Failure(val error: ApiFailure, val httpStatus: Int? = null) : ApiResult<Nothing>
}
