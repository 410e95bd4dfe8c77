/*
 * One fetch's outcome: raw JSON text, a failing HTTP status code, or a network error message.
 */
package zenvolor.update

sealed class UpdateFetchResult {
    data class Success(val rawJson: String) : UpdateFetchResult()
    data class HttpFailure(val statusCode: Int) : UpdateFetchResult()
    data class NetworkFailure(val message: String) : UpdateFetchResult()
}
