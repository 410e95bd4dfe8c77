/*
 * Lists eleven outcome kinds: positive and empty results, then ECU, transport, parsing,
 * cancellation, staleness and unknown failures.
 */
package zenvolor.obd

enum class SaeOutcome {
    POSITIVE,
    VALID_EMPTY,
    UNSUPPORTED_RESPONSE,
    ECU_NEGATIVE_RESPONSE,
    TIMEOUT,
    TRANSPORT_LOSS,
    MALFORMED_RESPONSE,
    PARSER_REJECTED,
    CANCELLED,
    STALE_GENERATION,
    OUTCOME_UNKNOWN,
}
