/*
 * Runs one EDIABAS telegram for a BMW D-CAN session over an ELM-style link borrowed from the
 * connection repository. A request is checked against the current session, turned into an address
 * plus a space-separated hex payload, and sent while polling is paused; the hex reply is parsed
 * back into bytes. A dispatch tracker, shared by exchange, cancel and completeExecution, holds a
 * lease per request. A cancel before the write yields Failed, and a lease closed after dispatch
 * yields OutcomeUnknown.
 */
package zenvolor.ediabas.host

import com.welrivex.dashobd.layers.CommandDeniedException
import com.welrivex.dashobd.link.ElmDcanLink
import zenvolor.bt.BorrowResult
import zenvolor.bt.ConnectionStateRepository
import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.TransportBackedDcanChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ElmBmwTelegramExchange(
    private val repository: ConnectionStateRepository,
    private val establishedSession: EdiabasHostSessionDescriptor,
    private val requestTimeoutMillis: Long = DEFAULT_REQUEST_TIMEOUT_MILLIS
) : EdiabasTelegramExchange, EdiabasTelegramCancellationSink,
    EdiabasTelegramExecutionLifecycleSink {
    private val dispatchTracker = EdiabasTelegramDispatchTracker(
        repository::invalidateTransportGenerationAfterAmbiguousWrite
    )

    init {
        require(establishedSession.vendor == EdiabasVendor.BMW)
        require(establishedSession.provenTransport == EdiabasProvenTransport.BMW_DCAN)
        // The timeout must lie in 1..10000 ms; the default of 2500 passes.
        require(requestTimeoutMillis in 1..MAX_REQUEST_TIMEOUT_MILLIS)
    }

    /**
     * The generation follows the repository's live transport generation, so a descriptor captured
     * earlier stops matching once that generation changes.
     */
    override val currentSession: EdiabasHostSessionDescriptor
        get() = establishedSession.copy(
            generation = repository.currentTransportGeneration
        )

    override suspend fun exchange(
        request: EdiabasTelegramCallbackRequest
    ): EdiabasTelegramExchangeResult {
        currentCoroutineContext().ensureActive()
        val session = currentSession
        val elmRequest = request.toElmBmwPayloadOrNull()
            ?: return EdiabasTelegramExchangeResult.Failed
        // A request from a stale session fails here, before any borrow is attempted.
        if (request.session != session) return EdiabasTelegramExchangeResult.Failed
        if (dispatchTracker.consumeCancellationBeforeBorrow(request)) {
            return EdiabasTelegramExchangeResult.Failed
        }
        return when (
            val result = repository.withPollingPaused { borrow ->
                if (
                    borrow.connectionSessionId != request.session.generation ||
                    borrow.transport is NativeLinkTransport ||
                    currentSession != request.session
                ) {
                    // Null is returned for a changed generation, a native-link transport or a
                    // session that moved on, and the when below maps it to Failed.
                    return@withPollingPaused null
                }
                val lease = dispatchTracker.enter(request, borrow)
                    ?: return@withPollingPaused EdiabasTelegramExchangeResult.Failed
                try {
                    // A false result means the lease was cancelled before the write; the thrown
                    // CancellationException reaches the catch that cancels the lease and rethrows.
                    if (!lease.beginWrite()) {
                        throw CancellationException("EDIABAS callback cancelled before dispatch")
                    }
                    // Selects the module by address and its reply ID, then sends the payload with
                    // the configured timeout.
                    val response = ElmDcanLink(TransportBackedDcanChannel(borrow.transport)).apply {
                        selectModule(elmRequest.address, elmRequest.rxIdHex)
                    }.request(elmRequest.address, elmRequest.payloadHex, requestTimeoutMillis)
                    // If the coroutine was cancelled during the request, this throws
                    // CancellationException, which is handled by the catch below.
                    currentCoroutineContext().ensureActive()
                    // A lease closed after dispatch means the bytes may have been sent, so the
                    // result is unknown rather than failed.
                    if (lease.wasClosedAfterDispatch()) {
                        EdiabasTelegramExchangeResult.OutcomeUnknown
                    } else {
                        response.toStrictByteArrayOrNull()
                            ?.let(EdiabasTelegramExchangeResult::Success)
                            ?: EdiabasTelegramExchangeResult.Failed
                    }
                } catch (error: CommandDeniedException) {
                    // A denied command counts as Failed without cancelling the lease.
                    EdiabasTelegramExchangeResult.Failed
                } catch (error: CancellationException) {
                    lease.cancel()
                    throw error
                } catch (error: Exception) {
                    // For other errors, the result depends on whether cancelling finds the lease
                    // already closed after dispatch.
                    if (
                        lease.cancel() == EdiabasTelegramCancellationDisposition
                            .POST_DISPATCH_CLOSED
                    ) {
                        EdiabasTelegramExchangeResult.OutcomeUnknown
                    } else {
                        EdiabasTelegramExchangeResult.Failed
                    }
                } finally {
                    // Runs on every path, including rethrown cancellation.
                    lease.finish()
                }
            }
        ) {
            BorrowResult.Unavailable -> EdiabasTelegramExchangeResult.Failed
            is BorrowResult.Success -> result.value ?: EdiabasTelegramExchangeResult.Failed
        }
    }

    override fun cancel(
        request: EdiabasTelegramCallbackRequest
    ): EdiabasTelegramCancellationDisposition = dispatchTracker.cancel(request)

    override fun completeExecution(executionId: Long) {
        dispatchTracker.completeExecution(executionId)
    }

    internal fun trackedDispatchCountForTest(): Int = dispatchTracker.trackedCount()

    private fun EdiabasTelegramCallbackRequest.toElmBmwPayloadOrNull(): ElmBmwPayload? {
        // Raw telegrams, telegrams that expect no response, and sizes outside 2..256 are refused.
        if (isRaw || !expectResponse || telegram.size !in 2..MAX_UPSTREAM_TELEGRAM_BYTES) {
            return null
        }
        val address = telegram[0].toInt() and 0xff
        val payload = telegram.copyOfRange(1, telegram.size).joinToString(" ") { byte ->
            (byte.toInt() and 0xff).toString(16).uppercase().padStart(2, '0')
        }
        // Example: telegram 12 22 F1 90 gives address 0x12, rxIdHex "612" and payloadHex "22 F1
        // 90".
        return ElmBmwPayload(
            address = address,
            rxIdHex = (address or 0x600).toString(16).uppercase().padStart(3, '0'),
            payloadHex = payload
        )
    }

    private fun String.toStrictByteArrayOrNull(): ByteArray? {
        // Example: "62 F1 90 41" splits into four tokens and becomes bytes 62, F1, 90, 41.
        val bytes = trim().split(Regex("\\s+")).filter(String::isNotBlank)
        if (bytes.isEmpty() || bytes.size > MAX_UPSTREAM_TELEGRAM_BYTES) return null
        val result = ByteArray(bytes.size)
        // Each token must be exactly two hex digits; any other token, such as "NO" or "ABC", turns
        // the whole reply into null and so into Failed.
        bytes.forEachIndexed { index, token ->
            if (
                token.length != 2 ||
                !token.all { it.isDigit() || it.uppercaseChar() in 'A'..'F' }
            ) return null
            result[index] = token.toIntOrNull(16)?.toByte() ?: return null
        }
        return result
    }

    private data class ElmBmwPayload(
        val address: Int, val rxIdHex: String, val payloadHex: String
    )

    private companion object {
        const val DEFAULT_REQUEST_TIMEOUT_MILLIS = 2_500L
        const val MAX_REQUEST_TIMEOUT_MILLIS = 10_000L
        /**
         * Caps both the upstream telegram size and the parsed reply size.
         */
        const val MAX_UPSTREAM_TELEGRAM_BYTES = 256
    }
}
