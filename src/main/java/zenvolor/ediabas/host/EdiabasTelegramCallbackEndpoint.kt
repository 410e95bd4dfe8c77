package zenvolor.ediabas.host

class EdiabasTelegramCallbackEndpoint(
    private val exchange: EdiabasTelegramExchange
) {
    suspend fun handle(
        request: EdiabasTelegramCallbackRequest
    ): EdiabasTelegramCallbackResponse {
        // A request from another session is answered STALE_SESSION and never reaches the exchange,
        // so nothing is sent for it. The host names its own mirrored copy of the ECU data, so the
        // directory is not compared; the exchange sees the request under the app's session.
        val current = exchange.currentSession
        if (current == null || request.session.copy(ecuDataDirectory = current.ecuDataDirectory) != current) {
            return EdiabasTelegramCallbackResponse(
                correlationId = request.correlationId,
                session = request.session,
                succeeded = false,
                failure = EdiabasTelegramFailure.STALE_SESSION
            )
        }
        return when (val result = exchange.exchange(request.copy(session = current))) {
            is EdiabasTelegramExchangeResult.Success -> EdiabasTelegramCallbackResponse(
                correlationId = request.correlationId,
                session = request.session,
                succeeded = true,
                telegram = result.telegram?.copyOf()
            )

            EdiabasTelegramExchangeResult.Failed -> EdiabasTelegramCallbackResponse(
                correlationId = request.correlationId,
                session = request.session,
                succeeded = false,
                failure = EdiabasTelegramFailure.TRANSPORT_EXCHANGE_FAILED
            )

            // This is kept apart from Failed because its failure code says the outcome after
            // writing is unknown.
            EdiabasTelegramExchangeResult.OutcomeUnknown -> EdiabasTelegramCallbackResponse(
                correlationId = request.correlationId,
                session = request.session,
                succeeded = false,
                failure = EdiabasTelegramFailure.POST_WRITE_OUTCOME_UNKNOWN
            )
        }
    }

    fun cancel(
        request: EdiabasTelegramCallbackRequest
    ): EdiabasTelegramCancellationDisposition {
        // An exchange that does not take cancellations is reported as PRE_DISPATCH.
        return (exchange as? EdiabasTelegramCancellationSink)?.cancel(request)
            ?: EdiabasTelegramCancellationDisposition.PRE_DISPATCH
    }

    /**
     * Nothing happens when the exchange is not a lifecycle sink.
     */
    internal fun completeExecution(executionId: Long) {
        (exchange as? EdiabasTelegramExecutionLifecycleSink)?.completeExecution(executionId)
    }
}
