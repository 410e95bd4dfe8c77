/*
 * Opens a TCP connection to an OBD adapter and runs every exchange through a StreamObdTransport
 * built on the socket's streams, adding only socket ownership. connect registers a release for the
 * socket with the current or a new TransportResourceOwner before connecting. It releases the
 * socket on any failure and, on success, transfers that release to the new transport. close shuts
 * the delegate first and then the socket, attempting both.
 */
package zenvolor.obd

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.bt.ResourceRelease
import zenvolor.bt.TransportResourceOwner
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP socket transport that delegates the OBD exchange to a [StreamObdTransport]
 * over the socket's streams.
 */
class TcpSocketObdTransport private constructor(
    private val socket: Socket,
    private val delegate: StreamObdTransport,
) : RawObdTransport {
    /**
     * Closes the socket itself, after the delegate has closed its streams.
     */
    private val socketRelease = ResourceRelease({ socket.close() })

    override val hasPendingPrompt: Boolean
        get() = delegate.hasPendingPrompt

    override fun transact(command: String, timeoutMs: Long): String = delegate.transact(command, timeoutMs)

    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String = delegate.transact(command, timeoutMs, authorization)

    override fun writeRaw(command: String, timeoutMs: Long) = delegate.writeRaw(command, timeoutMs)

    override fun writeRaw(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ) = delegate.writeRaw(command, timeoutMs, authorization)

    override fun readRawUntilPrompt(timeoutMs: Long): String = delegate.readRawUntilPrompt(timeoutMs)

    override fun close() {
        // Failures are collected so the socket release still runs when the delegate close throws.
        val delegateFailure = runCatching { delegate.close() }.exceptionOrNull()
        val socketFailure = runCatching { socketRelease.close() }.exceptionOrNull()
        if (delegateFailure != null || socketFailure != null) {
            // When both fail, the socket failure is reported as the cause.
            throw IOException("TCP release incomplete", socketFailure ?: delegateFailure)
        }
    }

    companion object {
        fun connect(
            host: String,
            port: Int,
            timeoutMs: Int = 5_000,
            socketFactory: () -> Socket = { Socket() },
        ): TcpSocketObdTransport {
            val socket = socketFactory()
            val owner = TransportResourceOwner.currentOrNew()
            val socketRelease = ResourceRelease({ socket.close() })
            // Registered before connect so the socket is released if connecting, setting the
            // timeout or opening the streams throws.
            owner.register(socketRelease)
            try {
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                // The same value serves as the connect timeout and as the socket read timeout.
                socket.soTimeout = timeoutMs
                // Built with the default command policy and the monotonic time source.
                val streamTransport = StreamObdTransport(socket.getInputStream(), socket.getOutputStream())
                // Ownership moves to the returned transport only once it is fully built.
                return TcpSocketObdTransport(socket, streamTransport).also { owner.transfer(socketRelease, it) }
            } catch (error: Exception) {
                owner.release(socketRelease)
                // The original error is rethrown after the socket is released.
                throw error
            }
        }
    }
}
