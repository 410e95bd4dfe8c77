/*
 * Logging wrapper for transports that expose a native link. Both transact overloads run inside
 * repository.loggedExchange with the source tag and command, and close forwards to the delegate.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.ObdTransport

internal class LiveExchangeLoggingTransport(
    private val delegate: ObdTransport,
    private val repository: ConnectionStateRepository,
    private val onExchangeTimestamp: (String, Long) -> Unit,
    private val source: String,
) : NativeLinkTransport {
    /**
     * This value is captured once at construction, so a delegate that is not a NativeLinkTransport
     * throws ClassCastException as soon as this wrapper is built.
     */
    override val link = (delegate as NativeLinkTransport).link

    override fun transact(command: String, timeoutMs: Long): String {
        return repository.loggedExchange(onExchangeTimestamp, source, command) {
            delegate.transact(command, timeoutMs)
        }
    }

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
