/*
 * Raw-capable counterpart of the logging wrapper. Only the two transact overloads are routed
 * through repository.loggedExchange. writeRaw, readRawUntilPrompt and hasPendingPrompt go straight
 * to the delegate without that wrapping.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.ObdTransport
import zenvolor.obd.RawObdTransport

internal class LiveExchangeLoggingRawTransport(
    private val delegate: ObdTransport,
    private val repository: ConnectionStateRepository,
    private val onExchangeTimestamp: (String, Long) -> Unit,
    private val source: String,
) : RawObdTransport {
    override fun transact(command: String, timeoutMs: Long): String {
        return repository.loggedExchange(onExchangeTimestamp, source, command) {
            delegate.transact(command, timeoutMs)
        }
    }

    /**
     * The delegate is held as an ObdTransport but is cast to RawObdTransport here and in every raw
     * member. A delegate that lacks that interface therefore fails with ClassCastException only
     * when one of these members is called, while the plain transact needs no cast.
     */
    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        return repository.loggedExchange(onExchangeTimestamp, source, command) {
            (delegate as RawObdTransport).transact(command, timeoutMs, authorization)
        }
    }

    override fun writeRaw(command: String, timeoutMs: Long) {
        (delegate as RawObdTransport).writeRaw(command, timeoutMs)
    }

    override fun writeRaw(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ) {
        (delegate as RawObdTransport).writeRaw(command, timeoutMs, authorization)
    }

    override fun readRawUntilPrompt(timeoutMs: Long): String {
        return (delegate as RawObdTransport).readRawUntilPrompt(timeoutMs)
    }

    override val hasPendingPrompt: Boolean
        get() = (delegate as RawObdTransport).hasPendingPrompt

    override fun close() = delegate.close()
}
