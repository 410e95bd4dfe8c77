/*
 * Declares a suspending one-request exchange that returns a result, plus the current session,
 * which may be null.
 */
package zenvolor.ediabas.host

/** One-request telegram transport boundary. */
interface EdiabasTelegramExchange {
    val currentSession: EdiabasHostSessionDescriptor?

    suspend fun exchange(
        request: EdiabasTelegramCallbackRequest,
    ): EdiabasTelegramExchangeResult
}
