/*
 * Sends a BMW EDIABAS telegram over a native link transport and turns the reply into a success, a
 * failure or an unknown outcome. The connection repository lends the transport while polling is
 * paused. The request's session must equal the current session both before and inside that borrow.
 * A dispatch tracker, given the repository's invalidation callback, issues a lease for each
 * request. The lease gates the write, records cancellations from cancel() or the coroutine, and is
 * finished on every path.
 */
package zenvolor.ediabas.host

import com.welrivex.dashobd.layers.CommandDeniedException
import zenvolor.bt.BorrowResult
import zenvolor.bt.ConnectionStateRepository
import zenvolor.obd.NativeLinkTransport
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class NativeBmwTelegramExchange internal constructor(
    private val repository: ConnectionStateRepository,
    private val establishedSession: EdiabasHostSessionDescriptor,
    private val requestTimeoutMillis: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS,
) : EdiabasTelegramExchange, EdiabasTelegramCancellationSink, EdiabasTelegramExecutionLifecycleSink {
    private val dispatchTracker = EdiabasTelegramDispatchTracker(
        repository::invalidateTransportGenerationAfterAmbiguousWrite,
    )

    init {
        require(establishedSession.vendor == EdiabasVendor.BMW)
        require(establishedSession.provenTransport == EdiabasProvenTransport.BMW_DCAN)
        // The timeout must be 1 to 10,000 ms inclusive; the default is 2,500.
        require(requestTimeoutMillis in 1..MAX_REQUEST_TIMEOUT_MILLIS)
    }

    /**
     * The generation is replaced with the repository's live value, so a request built against an
     * older generation no longer compares equal.
     */
    override val currentSession: EdiabasHostSessionDescriptor get() =
        establishedSession.copy(generation = repository.currentTransportGeneration)

    override suspend fun exchange(request: EdiabasTelegramCallbackRequest): EdiabasTelegramExchangeResult {
        coroutineContext.ensureActive()
        val currentSession = this.currentSession
        // Raw requests, requests that expect no response, and telegrams outside 2..256 bytes fail
        // here without borrowing the transport.
        val payload = request.toNativeBmwPayloadOrNull() ?: return EdiabasTelegramExchangeResult.Failed
        if (request.session != currentSession) return EdiabasTelegramExchangeResult.Failed
        // A cancellation recorded before the borrow ends the request without touching the
        // transport.
        if (dispatchTracker.consumeCancellationBeforeBorrow(request)) return EdiabasTelegramExchangeResult.Failed
        return when (val result = repository.withPollingPaused { borrow ->
            if (borrow.connectionSessionId != request.session.generation) return@withPollingPaused null
            if (borrow.transport !is NativeLinkTransport) return@withPollingPaused null
            // This is checked again because the generation may have moved while waiting for the
            // borrow.
            if (this.currentSession != request.session) return@withPollingPaused null
            val lease = dispatchTracker.enter(request, borrow) ?: return@withPollingPaused EdiabasTelegramExchangeResult.Failed
            try {
                // Throwing here routes through the CancellationException handler, which cancels
                // the lease and rethrows.
                if (!lease.beginWrite()) throw CancellationException("EDIABAS callback cancelled before dispatch")
                val response = (borrow.transport as NativeLinkTransport).link.request(
                    payload.address,
                    payload.payloadHex,
                    requestTimeoutMillis,
                )
                coroutineContext.ensureActive()
                // Once the lease has closed after dispatch, the reply is not used, because the
                // device may already have acted.
                if (lease.wasClosedAfterDispatch()) {
                    EdiabasTelegramExchangeResult.OutcomeUnknown
                } else {
                    response.toStrictByteArrayOrNull()?.let(EdiabasTelegramExchangeResult::Success)
                        ?: EdiabasTelegramExchangeResult.Failed
                }
            } catch (e: CommandDeniedException) {
                EdiabasTelegramExchangeResult.Failed
            } catch (e: CancellationException) {
                lease.cancel()
                throw e
            } catch (e: Exception) {
                // Only a lease closed after dispatch makes a failed write ambiguous; otherwise the
                // request simply fails.
                if (lease.cancel() == EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED) {
                    EdiabasTelegramExchangeResult.OutcomeUnknown
                } else {
                    EdiabasTelegramExchangeResult.Failed
                }
            } finally {
                // This runs on every path, including the rethrown cancellation.
                lease.finish()
            }
        }) {
            is BorrowResult.Success -> result.value ?: EdiabasTelegramExchangeResult.Failed
            BorrowResult.Unavailable -> EdiabasTelegramExchangeResult.Failed
        }
    }

    override fun cancel(request: EdiabasTelegramCallbackRequest): EdiabasTelegramCancellationDisposition =
        dispatchTracker.cancel(request)

    override fun completeExecution(executionId: Long) = dispatchTracker.completeExecution(executionId)

    internal fun trackedDispatchCountForTest(): Int = dispatchTracker.trackedCount()

    // The first telegram byte is the target address; the rest is sent as space-separated hex.
    private fun EdiabasTelegramCallbackRequest.toNativeBmwPayloadOrNull(): NativeBmwPayload? {
        if (isRaw || !expectResponse) return null
        if (telegram.size !in 2..MAX_UPSTREAM_TELEGRAM_BYTES) return null
        // For example, telegram bytes 12 0A FF give address 18 and payloadHex "0A FF".
        return NativeBmwPayload(
            address = telegram[0].toInt() and 0xFF,
            payloadHex = telegram.copyOfRange(1, telegram.size).joinToString(" ") { byte ->
                (byte.toInt() and 0xFF)
                    .toString(16)
                    .uppercase()
                    .padStart(2, '0')
            },
        )
    }

    /**
     * For example, " 0a ff " parses to bytes 0A FF. A one-character token, more than 256 tokens,
     * or a blank string returns null.
     */
    private fun String.toStrictByteArrayOrNull(): ByteArray? {
        val compact = trim().split(Regex("\\s+")).filter(String::isNotBlank)
        if (compact.isEmpty() || compact.size > MAX_UPSTREAM_TELEGRAM_BYTES) return null
        return compact.map { token ->
            if (token.length != 2 || token.any { !it.isDigit() && it.uppercaseChar() !in 'A'..'F' }) return null
            token.toIntOrNull(16)?.toByte() ?: return null
        }.toByteArray()
    }

    private data class NativeBmwPayload(val address: Int, val payloadHex: String)

    private companion object {
        const val DEFAULT_REQUEST_TIMEOUT_MILLIS = 2_500L
        const val MAX_REQUEST_TIMEOUT_MILLIS = 10_000L
        const val MAX_UPSTREAM_TELEGRAM_BYTES = 256
    }
}
