/*
 * Wraps a raw-capable transport so both transact overloads are recorded with the shared active
 * flag, recorder, epoch and stage reference.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

import zenvolor.obd.ObdTransport
import zenvolor.obd.RawObdTransport

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The delegate is typed ObdTransport, but every member except the two-argument transact and close
 * casts it to RawObdTransport, so a delegate without raw support throws ClassCastException on the
 * first use of those members.
 */
class ConnectTranscriptRawTransport internal constructor(
    private val delegate: ObdTransport,
    private val active: AtomicBoolean,
    private val recorder: ConnectTranscriptRecorder,
    private val epoch: Long,
    private val stage: AtomicReference<String>
) : RawObdTransport {
    // Transactions go through the repository's transcript recording; raw reads and writes pass straight through.
    override fun transact(command: String, timeoutMs: Long): String =
        ConnectionStateRepository.recorded(active, recorder, epoch, stage, command) {
            delegate.transact(command, timeoutMs)
        }

    /**
     * Unlike the two-argument overload, this one casts before calling, so authorized transactions
     * need a raw delegate.
     */
    override fun transact(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization): String =
        ConnectionStateRepository.recorded(active, recorder, epoch, stage, command) {
            (delegate as RawObdTransport).transact(command, timeoutMs, authorization)
        }

    override fun writeRaw(command: String, timeoutMs: Long) {
        (delegate as RawObdTransport).writeRaw(command, timeoutMs)
    }

    override fun writeRaw(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization) {
        (delegate as RawObdTransport).writeRaw(command, timeoutMs, authorization)
    }

    override fun readRawUntilPrompt(timeoutMs: Long): String =
        (delegate as RawObdTransport).readRawUntilPrompt(timeoutMs)

    /**
     * This is read from the delegate on each access, so it reflects the delegate's current state
     * rather than a value fixed at construction.
     */
    override val hasPendingPrompt: Boolean
        get() = (delegate as RawObdTransport).hasPendingPrompt

    override fun close() = delegate.close()
}
