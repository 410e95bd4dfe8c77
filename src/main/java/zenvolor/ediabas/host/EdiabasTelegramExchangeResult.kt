package zenvolor.ediabas.host

sealed interface EdiabasTelegramExchangeResult {
    /**
     * A successful exchange may still carry no telegram.
     */
    data class Success(val telegram: ByteArray?) : EdiabasTelegramExchangeResult

    data object Failed : EdiabasTelegramExchangeResult

    /** The request may have been written, but its outcome is unknown. */
    data object OutcomeUnknown : EdiabasTelegramExchangeResult
}
