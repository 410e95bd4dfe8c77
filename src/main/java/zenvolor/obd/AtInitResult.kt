/*
 * Holds an init run's outcome: success, or the failing command and raw response.
 */
package zenvolor.obd

sealed class AtInitResult {
    object Success : AtInitResult()
    data class Failure(val command: String, val response: String) : AtInitResult()
}
