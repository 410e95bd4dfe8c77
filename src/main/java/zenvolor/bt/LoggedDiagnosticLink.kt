/*
 * Passes each diagnostic call through to the link of a delegate that must be a
 * NativeLinkTransport. Module selection and both request variants first write the shared stage
 * string. They add transcript entries tagged with epoch and stage only while the active flag is
 * set. Requests are also emitted as live exchanges on success and failure, regardless of the flag.
 * Other calls go straight through.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.link.DiagnosticLink
import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.ObdTransport
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Forwards to the native link of [delegate] and records each exchange in the connect transcript
 * while [active] is set, also emitting it as a live exchange.
 */
internal class LoggedDiagnosticLink(
    private val delegate: ObdTransport,
    private val stage: AtomicReference<String>,
    private val active: AtomicBoolean,
    private val recorder: ConnectTranscriptRecorder,
    private val epoch: Long,
    private val repository: ConnectionStateRepository
) : DiagnosticLink {
    /**
     * Resolved once at construction, so a delegate that is not a NativeLinkTransport fails here
     * with ClassCastException before any call is made.
     */
    override val id: String = (delegate as NativeLinkTransport).link.id

    override suspend fun selectModule(address: Int, rxId: String) {
        // The stage is written before the call and read back when recording, so the entry carries
        // whatever value the shared reference holds once selection returns.
        stage.set("DCAN_INIT")
        (delegate as NativeLinkTransport).link.selectModule(address, rxId)
        if (active.get()) {
            // Selection yields no reply, so the entry holds a synthetic tx and a null rx, and
            // nothing is emitted live.
            recorder.recordExchange(
                epoch = epoch,
                stage = stage.get(),
                tx = "select:$address/$rxId",
                rawRx = null,
                verdict = "selected"
            )
        }
    }

    override suspend fun request(address: Int, payloadHex: String, timeoutMs: Long): String {
        stage.set("DCAN_NATIVE")
        // Address as uppercase hex padded to at least two digits: address 10 with payload "0100"
        // gives "0A:0100", while 0x7E0 gives "7E0:0100".
        val tx = "${address.toString(16).uppercase(Locale.ROOT).padStart(2, '0')}:$payloadHex"
        return try {
            val rx = (delegate as NativeLinkTransport).link.request(address, payloadHex, timeoutMs)
            // The transcript entry depends on the flag, but the live emit below runs on every
            // successful reply.
            if (active.get()) {
                recorder.recordExchange(
                    epoch = epoch,
                    stage = stage.get(),
                    tx = tx,
                    rawRx = rx,
                    verdict = "response"
                )
            }
            repository.emitLiveExchange(tx, rx, true, "native_link", null)
            rx
        } catch (error: Exception) {
            // Cancellation is rethrown at once, so it is neither recorded nor emitted as a failed
            // exchange.
            if (error is CancellationException) throw error
            // On failure the exception message takes the place of the reply and may be null.
            if (active.get()) {
                recorder.recordExchange(
                    epoch = epoch,
                    stage = stage.get(),
                    tx = tx,
                    rawRx = error.message,
                    verdict = "exception"
                )
            }
            repository.emitLiveExchange(tx, null, false, repository.exceptionDetail(error), null)
            // The original exception propagates after logging, so callers still see the failure.
            throw error
        }
    }

    /**
     * Same flow as the plain request, with the authorization passed on to the link call.
     */
    override suspend fun request(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization
    ): String {
        stage.set("DCAN_NATIVE")
        val tx = "${address.toString(16).uppercase(Locale.ROOT).padStart(2, '0')}:$payloadHex"
        return try {
            val rx = (delegate as NativeLinkTransport).link.request(address, payloadHex, timeoutMs, authorization)
            if (active.get()) {
                recorder.recordExchange(
                    epoch = epoch,
                    stage = stage.get(),
                    tx = tx,
                    rawRx = rx,
                    verdict = "response"
                )
            }
            repository.emitLiveExchange(tx, rx, true, "native_link", null)
            rx
        } catch (error: Exception) {
            // As above, cancellation skips both the transcript and the live emit.
            if (error is CancellationException) throw error
            if (active.get()) {
                recorder.recordExchange(
                    epoch = epoch,
                    stage = stage.get(),
                    tx = tx,
                    rawRx = error.message,
                    verdict = "exception"
                )
            }
            repository.emitLiveExchange(tx, null, false, repository.exceptionDetail(error), null)
            throw error
        }
    }

    /**
     * Passed straight through, with no stage change, recording or live emit.
     */
    override suspend fun silentModuleEvidence(address: Int, rxId: String): String? =
        (delegate as NativeLinkTransport).link.silentModuleEvidence(address, rxId)

    override suspend fun restoreObdDefaults() {
        (delegate as NativeLinkTransport).link.restoreObdDefaults()
    }

    override suspend fun restoreObdDefaults(authorization: PhysicalWriteAuthorization) {
        (delegate as NativeLinkTransport).link.restoreObdDefaults(authorization)
    }

    /**
     * Also passed through unlogged, including any null reading from the link.
     */
    override suspend fun readVoltage(): Double? =
        (delegate as NativeLinkTransport).link.readVoltage()
}
