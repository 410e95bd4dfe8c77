/*
 * Wraps an ObdTransport so that both transact overloads go through the repository's
 * loggedExchange. Each call passes the timestamp callback, the source tag and the command, and the
 * real delegate call runs as the exchange's block. close goes straight to the delegate.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.ObdTransport

internal class LiveExchangeLoggingAtTransport(
    private val delegate: ObdTransport,
    private val repository: ConnectionStateRepository,
    private val onExchangeTimestamp: (String, Long) -> Unit,
    private val source: String,
) : ObdTransport {
    override fun transact(command: String, timeoutMs: Long): String {
        return repository.loggedExchange(onExchangeTimestamp, source, command) {
            delegate.transact(command, timeoutMs)
        }
    }

    /**
     * The authorized overload forwards the same authorization object to the delegate unchanged.
     */
    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        return repository.loggedExchange(onExchangeTimestamp, source, command) {
            delegate.transact(command, timeoutMs, authorization)
        }
    }

    override fun close() = delegate.close()
}
