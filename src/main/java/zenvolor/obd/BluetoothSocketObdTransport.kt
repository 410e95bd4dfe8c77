/*
 * Opens an RFCOMM link to a Bluetooth OBD adapter and presents it as a raw OBD transport. connect
 * tries a secure, then an insecure Serial Port Profile socket, bounds each blocking connect with a
 * timeout, and wraps the connected socket's streams in a StreamObdTransport. Every command call is
 * forwarded unchanged to that delegate, while this class keeps the socket so close can shut it
 * down. Each socket's release is registered with a TransportResourceOwner before connecting, then
 * transferred to the new transport on success or released on failure.
 */
package zenvolor.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.bt.AdapterConnectionException
import zenvolor.bt.ProbeRecommendedAction
import zenvolor.bt.ProbeResult
import zenvolor.bt.ProbeStage
import zenvolor.bt.ResourceRelease
import zenvolor.bt.TransportResourceOwner
import java.util.UUID

internal class BluetoothSocketObdTransport private constructor(
    private val socket: BluetoothSocket,
    private val delegate: StreamObdTransport,
) : RawObdTransport {
    /**
     * Release handle for the socket; only close uses it.
     */
    private val socketRelease = ResourceRelease({ socket.close() }, false)

    override val hasPendingPrompt: Boolean
        get() = delegate.hasPendingPrompt

    override fun transact(command: String, timeoutMs: Long) = delegate.transact(command, timeoutMs)

    override fun transact(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization) =
        delegate.transact(command, timeoutMs, authorization)

    override fun writeRaw(command: String, timeoutMs: Long) {
        delegate.writeRaw(command, timeoutMs)
    }

    override fun writeRaw(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization) {
        delegate.writeRaw(command, timeoutMs, authorization)
    }

    override fun readRawUntilPrompt(timeoutMs: Long) = delegate.readRawUntilPrompt(timeoutMs)

    override fun close() {
        delegate.quarantine()
        // Closing the socket between quarantine and the delegate's close makes reads blocked on
        // its streams fail instead of waiting.
        socketRelease.close()
        delegate.close()
    }

    companion object {
        /**
         * Applies to each connect attempt, so two attempts that both time out take about 20
         * seconds in total.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000L

        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Tries a secure SPP socket first, then an insecure one. */
        fun connect(device: BluetoothDevice): BluetoothSocketObdTransport {
            val attempts = listOf(
                "secure SPP UUID" to { device.createRfcommSocketToServiceRecord(SPP_UUID) },
                "insecure SPP UUID" to { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            )
            // Gets one entry per failed step, so the final message names every attempt, e.g.
            // "RFCOMM failed (secure SPP UUID connect: timeout; insecure SPP UUID create:
            // IOException)".
            val errors = mutableListOf<String>()
            for ((label, socketFactory) in attempts) {
                val createdSocket = try {
                    socketFactory()
                } catch (error: Exception) {
                    // A null exception message falls back to the exception's class name.
                    errors.add("$label create: ${error.message ?: error::class.simpleName}")
                    // A socket that was never created has nothing to release, so the loop moves
                    // straight to the next attempt.
                    continue
                }
                val owner = TransportResourceOwner.currentOrNew()
                val socketRelease = ResourceRelease({ createdSocket.close() }, false)
                // Registered before connect, so the socket stays tracked if connect throws or
                // times out.
                owner.register(socketRelease)
                try {
                    // A blocked BluetoothSocket.connect is aborted by closing the socket from
                    // another thread, so the timeout closes it through the same release handle.
                    BlockingIoTimeout.run(
                        label = "$label RFCOMM connect",
                        timeoutMs = CONNECT_TIMEOUT_MS,
                        closeOnTimeout = { socketRelease.close() },
                    ) { createdSocket.connect() }
                    // On success the registered release is handed over to the new transport.
                    return BluetoothSocketObdTransport(
                        socket = createdSocket,
                        delegate = StreamObdTransport(
                            input = createdSocket.inputStream,
                            output = createdSocket.outputStream,
                        ),
                    ).also { owner.transfer(socketRelease, it) }
                } catch (error: Exception) {
                    try {
                        owner.release(socketRelease)
                    } catch (cleanup: Exception) {
                        // A failed cleanup ends connect at once, leaving any remaining attempt
                        // untried, and keeps the cleanup exception as the cause.
                        throw AdapterConnectionException(
                            ProbeResult.failure(
                                stage = ProbeStage.SOCKET,
                                userMessage = "Bluetooth socket cleanup is unresolved. Disconnect before retrying.",
                            ),
                            cleanup,
                        )
                    }
                    errors.add("$label connect: ${error.message ?: error::class.simpleName}")
                }
            }
            // Reached only after both attempts failed at create or connect.
            throw AdapterConnectionException(
                ProbeResult.failure(
                    stage = ProbeStage.SOCKET,
                    userMessage = "Bluetooth SPP socket failed. Check adapter power, pairing, and distance, then tap RETRY.",
                    technicalMessage = "RFCOMM failed (${errors.joinToString("; ")})",
                    recommendedAction = ProbeRecommendedAction.CHECK_POWER,
                ),
            )
        }
    }
}
