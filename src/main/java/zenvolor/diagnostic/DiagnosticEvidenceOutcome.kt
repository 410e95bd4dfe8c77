package zenvolor.diagnostic

/** Result vocabulary for a diagnostic call. */
enum class DiagnosticEvidenceOutcome {
    /**
     * classifyExchange never returns LOGGER_FAILURE, NO_LIVE_SESSION, EXCEPTION or CANCELLED.
     */
    SUCCESS,
    TIMEOUT,
    NO_DATA,
    REJECTED,
    EMPTY_RESPONSE,
    MALFORMED_RESPONSE,
    ROUTE_UNAVAILABLE,
    TRANSPORT_FAILURE,
    LOGGER_FAILURE,
    NO_LIVE_SESSION,
    EXCEPTION,
    CANCELLED
}
