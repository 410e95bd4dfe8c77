package zenvolor.ediabas.host

enum class EdiabasTelegramFailure {
    STALE_SESSION,
    TRANSPORT_EXCHANGE_FAILED,
    TRANSPORT_BRIDGE_NOT_BOUND,
    /** A cancellation became visible only after the write may already have started. */
    POST_WRITE_OUTCOME_UNKNOWN,
}
