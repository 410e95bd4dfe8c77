/*
 * Wraps an ObdTransport so that each transaction, authorized or not, runs inside
 * ConnectionStateRepository.recorded with the shared active flag, recorder, epoch and current
 * stage reference, while close bypasses recording. The flag and stage are shared mutable objects,
 * so changes their owners make after construction apply to later transactions.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

import zenvolor.obd.ObdTransport

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ConnectTranscriptObdTransport internal constructor(
    private val delegate: ObdTransport,
    private val active: AtomicBoolean,
    private val recorder: ConnectTranscriptRecorder,
    private val epoch: Long,
    private val stage: AtomicReference<String>
) : ObdTransport {
    /**
     * The same command string goes to recorded and to the delegate inside the block.
     */
    override fun transact(command: String, timeoutMs: Long): String =
        ConnectionStateRepository.recorded(active, recorder, epoch, stage, command) {
            delegate.transact(command, timeoutMs)
        }

    override fun transact(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization): String =
        ConnectionStateRepository.recorded(active, recorder, epoch, stage, command) {
            delegate.transact(command, timeoutMs, authorization)
        }

    override fun close() = delegate.close()
}
