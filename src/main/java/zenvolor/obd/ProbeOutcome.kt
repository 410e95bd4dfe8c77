package zenvolor.obd

/**
 * Result of a live OBD-II poll:
 *
 *   Value(..)        → adapter returned data; carries the formatted string.
 *   DefinitiveNoData → ECU/adapter answered that there is no data for this PID.
 *   Timeout          → read timed out without an answer.
 *   TransportFailure → I/O error, with the optional cause.
 *   ParseFailure     → adapter responded but the response could not be parsed;
 *                      carries the raw response.
 */
sealed interface ProbeOutcome {
    data class Value(val display: String) : ProbeOutcome
    /**
     * Unlike Timeout, an answer was actually received.
     */
    data object DefinitiveNoData : ProbeOutcome
    data object Timeout : ProbeOutcome
    /**
     * The cause defaults to null, so consumers must handle a failure with no throwable.
     */
    data class TransportFailure(val cause: Throwable? = null) : ProbeOutcome
    data class ParseFailure(val raw: String) : ProbeOutcome
}
