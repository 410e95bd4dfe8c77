/*
 * Outcome of a live diagnostic call: success with a value, an unavailable connection, an
 * unsupported transport, or a failure with its message and cause.
 */
package zenvolor.bt

sealed interface LiveDiagnosticResult<out T> {
    data class Success<T>(val value: T) : LiveDiagnosticResult<T>

    data object Unavailable : LiveDiagnosticResult<Nothing>
    data object UnsupportedTransport : LiveDiagnosticResult<Nothing>

    data class Failed(
        val message: String,
        val cause: Throwable? = null,
    ) : LiveDiagnosticResult<Nothing>
}
