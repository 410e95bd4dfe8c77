/*
 * Holds the clear verdict with the acknowledgement and the four post-clear verification responses.
 */
package zenvolor.obd

data class Mode04VerificationResult(
    val clearResult: Mode04ClearResult,
    val ack: SaeServiceResult,
    val readiness: SaeServiceResult,
    val stored: SaeServiceResult,
    val pending: SaeServiceResult,
    val permanent: SaeServiceResult,
)
