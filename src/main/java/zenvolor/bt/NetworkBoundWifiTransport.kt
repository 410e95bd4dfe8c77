/*
 * Wraps an existing raw OBD transport and exposes the given Android Network as
 * selectedWifiNetwork, so code expecting SelectedWifiNetworkTransport can reach it. Every
 * transact, raw write, prompt read, pending-prompt query and close is forwarded unchanged to the
 * delegate. The wrapper adds no state or call ordering of its own.
 */
package zenvolor.bt

import android.net.Network
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.obd.RawObdTransport

class NetworkBoundWifiTransport(
    private val delegate: RawObdTransport,
    override val selectedWifiNetwork: Network,
) : RawObdTransport, SelectedWifiNetworkTransport {
    fun transact(command: String): String = delegate.transact(command)
    override fun transact(command: String, timeoutMs: Long): String = delegate.transact(command, timeoutMs)
    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String = delegate.transact(command, timeoutMs, authorization)
    override fun writeRaw(command: String, timeoutMs: Long) = delegate.writeRaw(command, timeoutMs)
    override fun writeRaw(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization) =
        delegate.writeRaw(command, timeoutMs, authorization)
    override fun readRawUntilPrompt(timeoutMs: Long): String = delegate.readRawUntilPrompt(timeoutMs)
    override fun readRawUntilPrompt(): String = delegate.readRawUntilPrompt()
    override val hasPendingPrompt: Boolean get() = delegate.hasPendingPrompt
    override fun close() = delegate.close()
}
