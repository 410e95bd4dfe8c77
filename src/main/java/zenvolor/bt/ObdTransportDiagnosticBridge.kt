/*
 * Adapts an ObdTransport to the DiagnosticTransport interfaces and checks raw ISO-TP frames
 * against a logical request that CommandFirewall has already allowed. Writes to a RawObdTransport
 * are sent at once, and read() then collects the reply up to the prompt. For other transports
 * write() only stores the command, and read() sends it with transact(). An ISO-TP exchange runs
 * beginIsoTpRequest, then beginIsoTpFrameSequence, then write/read pairs whose frames must rebuild
 * that exact payload, and finally endIsoTpRequest. The shared IsoTpAuthorization is guarded by
 * synchronized(this) and is dropped on denial, on failure or when the connection session changes.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.ConnectionResult
import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.IsoTpLogicalRequestTransport
import com.welrivex.dashobd.connection.OwnershipEvidenceLifecycleSink
import com.welrivex.dashobd.connection.OwnershipEvidenceRejectionSink
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationDeniedException
import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationTransport
import com.welrivex.dashobd.connection.TransportFailureKind
import com.welrivex.dashobd.connection.TransportFailureSignal
import com.welrivex.dashobd.connection.TransportType
import com.welrivex.dashobd.layers.CommandDeniedException
import com.welrivex.dashobd.layers.CommandFirewall
import com.welrivex.dashobd.layers.FinalPhysicalRequest
import com.welrivex.dashobd.layers.ObdRequestEncoding
import com.welrivex.dashobd.layers.SmokePolicy
import com.welrivex.dashobd.uds.UdsAddressingContext
import zenvolor.diagnostic.DiagnosticDispatchContinuation
import zenvolor.diagnostic.DiagnosticDispatchDeniedException
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticEvidencePhase
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import zenvolor.diagnostic.ProductionDiagnosticExecutionPolicy
import zenvolor.obd.ObdTransport
import zenvolor.obd.RawObdTransport
import zenvolor.telemetry.EnhancedRawCapture
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * The session id lambdas are read again at each check, so a new value from connectionSessionId
 * makes any open ISO-TP authority stale.
 */
class ObdTransportDiagnosticBridge(
    private val obdTransport: ObdTransport,
    override val transportType: TransportType,
    override val displayName: String = "",
    override val stableId: String = "",
    private val evidenceRecorder: DiagnosticEvidenceRecorder = DiagnosticEvidenceRecorder.noop(),
    private val connectionSessionId: () -> String? = { null },
    private val driveSessionId: () -> String? = { null },
    private val operationId: String? = null,
    private val commandPolicy: SmokePolicy = ProductionDiagnosticExecutionPolicy.currentPolicy()
) : DiagnosticTransport, TransportFailureSignal, IsoTpLogicalRequestTransport, PhysicalWriteAuthorizationTransport, OwnershipEvidenceLifecycleSink {
    // Ownership evidence calls go to the wrapped transport only if it implements the matching sink
    // interface, and do nothing otherwise.
    override fun rejectOwnershipEvidence() { (obdTransport as? OwnershipEvidenceRejectionSink)?.rejectOwnershipEvidence() }
    override fun retainOwnershipEvidenceAuthorization(authorization: PhysicalWriteAuthorization) { (obdTransport as? OwnershipEvidenceLifecycleSink)?.retainOwnershipEvidenceAuthorization(authorization) }

    // Holds the last written command text, which read() uses to label telemetry and failure
    // evidence on the raw path.
    @Volatile private var lastCommand: String? = null
    // Non-null only between beginIsoTpRequest and endIsoTpRequest, or until a denial or failure
    // clears it. While it is set, every write must be a valid frame of this request.
    @Volatile private var isoTpAuthorization: IsoTpAuthorization? = null
    @Volatile private var lastFailure: TransportFailureKind? = null

    override suspend fun beginIsoTpRequest(payload: ByteArray, addressing: UdsAddressingContext) {
        require(payload.isNotEmpty())
        CommandFirewall.evaluate(
            FinalPhysicalRequest.ObdBytes(
                payload.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }.toByteArray(Charsets.ISO_8859_1),
                ObdRequestEncoding.DIAGNOSTIC_PAYLOAD
            ),
            commandPolicy
        ).also { decision -> if (!decision.allowed) throw CommandDeniedException(decision) }
        // An open request from the same connection session is refused without clearing it, so the
        // request already in progress keeps its authority. An authority left over from another
        // session is simply replaced. The payload is copied, so later changes by the caller cannot
        // alter what the frames are checked against.
        synchronized(this) { if (this.isoTpAuthorization?.let { it.connectionSessionId == connectionSessionId() } == true) throw deniedIsoTp("overlapping ISO-TP logical request", false); isoTpAuthorization = IsoTpAuthorization(payload.copyOf(), addressing, connectionSessionId()) } }

    // Rewinds the progress counters so the same logical request can be framed again from the
    // start. Addressing and payload must match exactly what was authorized.
    override fun beginIsoTpFrameSequence(payload: ByteArray, addressing: UdsAddressingContext) = synchronized(this) {
        val authority = isoTpAuthorization ?: throw deniedIsoTp("ISO-TP frame sequence has no logical request authority")
        if (authority.connectionSessionId != connectionSessionId()) {
            isoTpAuthorization = null
            throw deniedIsoTp("connection generation changed before ISO-TP frame sequence")
        }
        if (!payload.contentEquals(authority.payload) || authority.addressing != addressing) {
            throw deniedIsoTp("ISO-TP frame sequence does not match its logical request")
        }
        authority.requestOffset = 0
        authority.nextSequence = 1
        authority.firstFrameSeen = false
        authority.requestComplete = false
        authority.responseNeedsFlowControl = false
    }
    override fun endIsoTpRequest() = synchronized(this) { isoTpAuthorization = null }

    // Read-and-clear: a failure is reported once, and later calls return null until another read
    // fails.
    override fun consumeLastFailure(): TransportFailureKind? = lastFailure.also { lastFailure = null }

    // The progress fields track the frame sequence: requestOffset counts payload bytes already
    // matched, and nextSequence is the expected consecutive-frame index. responseNeedsFlowControl
    // is set when the ECU answered with a first frame.
    private data class IsoTpAuthorization(val payload: ByteArray, val addressing: UdsAddressingContext, val connectionSessionId: String?, var requestOffset: Int = 0, var nextSequence: Int = 1, var firstFrameSeen: Boolean = false, var requestComplete: Boolean = false, var responseNeedsFlowControl: Boolean = false)
    // Starts empty. On non-raw transports, a read() with nothing pending returns this value again.
    @Volatile private var lastResponse: ByteArray = ByteArray(0)

    // Always reports connected; connect and disconnect leave the wrapped transport untouched.
    override val isConnected: Boolean
        get() = true

    override suspend fun connect(): ConnectionResult {
        return ConnectionResult.Success
    }

    override suspend fun disconnect() {
        // no-op
    }

    override suspend fun write(bytes: ByteArray) {
        writeInternal(bytes, null)
    }

    // Both write paths meet in writeInternal. A null authorization selects the wrapped transport's
    // unauthorized overloads.
    override suspend fun writeAuthorized(bytes: ByteArray, authorization: PhysicalWriteAuthorization) {
        writeInternal(bytes, authorization)
    }

    private suspend fun writeInternal(bytes: ByteArray, authorization: PhysicalWriteAuthorization?) {
        // ISO-8859-1 maps each byte to one char, and trimEnd strips the terminator, so "0100\r"
        // becomes "0100".
        val rawString = bytes.toString(Charsets.ISO_8859_1).trimEnd()
        // Frame validation changes the authority's counters, so the check and the update happen
        // under the same lock that begin and end use.
        val currentIsoTp = synchronized(this) {
            val current = isoTpAuthorization
            if (current != null) {
                if (current.connectionSessionId != connectionSessionId()) {
                    isoTpAuthorization = null
                    throw deniedIsoTp("connection generation changed during ISO-TP request")
                }
                validateIsoTpFrame(rawString, current)
            }
            current
        }
        // The flow-control test looks at both byte 0 and byte 1, so a frame such as "30 00 00 00
        // 00 00 00 00" is refused with or without an extended-address byte in front.
        if (currentIsoTp == null && isIsoTpFlowControl(rawString)) throw deniedIsoTp("standalone ISO-TP flow control has no logical request authority")
        val decision = CommandFirewall.evaluate(FinalPhysicalRequest.ObdBytes(bytes.copyOf(), ObdRequestEncoding.TRANSPORT_COMMAND), commandPolicy)
        // The firewall is evaluated on every write but enforced only without ISO-TP authority.
        // Authorized frames were instead matched byte for byte against the payload that passed the
        // firewall in beginIsoTpRequest.
        if (currentIsoTp == null && !decision.allowed) {
            throw CommandDeniedException(decision)
        }
        lastCommand = rawString
        // Taken from the caller's context now, because the non-raw path runs the attempt check
        // later inside read().
        val dispatchContinuation = coroutineContext[DiagnosticDispatchContinuation]
        // For RawObdTransport we do a request/read cycle.
        val raw = obdTransport as? RawObdTransport
        if (raw != null) {
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    dispatchContinuation?.checkBeforeAttempt()
                        if (authorization == null) raw.writeRaw(rawString) else raw.writeRaw(rawString, 10000L, authorization)
                }
            } catch (error: Throwable) {
                // A failed raw write drops the ISO-TP authority so the next frame cannot continue
                // a half-sent request.
                if (currentIsoTp != null) endIsoTpRequest()
                throw error
            }
            return
        }

        // Non-raw transports are dispatched over transact().
        pendingCommand = PendingCommand(bytes.copyOf(), authorization, dispatchContinuation)
        // Dispatch is deferred to read() because transact() is call/response.
    }

    @Volatile private var pendingCommand: PendingCommand? = null
    private data class PendingCommand(val bytes: ByteArray, val authorization: PhysicalWriteAuthorization?, val continuation: DiagnosticDispatchContinuation?)

    // Read failures other than the two denial types are not thrown. They yield an empty array, and
    // the caller learns the cause through consumeLastFailure.
    override suspend fun read(timeoutMs: Long): ByteArray = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val raw = obdTransport as? RawObdTransport
        if (raw != null) {
            try {
                val resp = raw.readRawUntilPrompt(timeoutMs)
                val responseBytes = resp.toByteArray(Charsets.ISO_8859_1)
                lastResponse = responseBytes
                lastFailure = null
                // A first frame in the reply enables exactly one flow-control write in
                // validateIsoTpFrame.
                observeIsoTpResponse(responseBytes.toString(Charsets.ISO_8859_1))

                EnhancedRawCapture.fromDiagnosticBridge(lastCommand, responseBytes.toString(Charsets.ISO_8859_1))

                responseBytes
            } catch (e: Exception) {
                recordReadFailure(lastCommand, timeoutMs, e)
                EnhancedRawCapture.fromDiagnosticBridge(lastCommand, null)
                endIsoTpRequest()
                ByteArray(0)
            }
        } else {
            // Dispatch the pending command over transact(); without one, return the last response.
            val pending = pendingCommand ?: return@withContext lastResponse
            pendingCommand = null
            val raw = pending.bytes.toString(Charsets.ISO_8859_1).trimEnd()
            try {
                pending.continuation?.checkBeforeAttempt()
                val resp = if (pending.authorization == null) obdTransport.transact(raw, timeoutMs) else obdTransport.transact(raw, timeoutMs, pending.authorization)
                val responseBytes = resp.toByteArray(Charsets.ISO_8859_1)
                lastResponse = responseBytes
                lastFailure = null
                observeIsoTpResponse(responseBytes.toString(Charsets.ISO_8859_1))
                EnhancedRawCapture.fromDiagnosticBridge(raw, responseBytes.toString(Charsets.ISO_8859_1))
                responseBytes
            } catch (error: DiagnosticDispatchDeniedException) {
                endIsoTpRequest()
                throw error
            } catch (error: PhysicalWriteAuthorizationDeniedException) {
                endIsoTpRequest()
                throw error
            } catch (e: Exception) {
                recordReadFailure(raw, timeoutMs, e)
                EnhancedRawCapture.fromDiagnosticBridge(raw, null)
                endIsoTpRequest()
                ByteArray(0)
            }
        }
    }

    // Works on exactly eight bytes, or seven once a matching extended-address byte has been
    // removed. The PCI high nibble selects the frame type, and each branch both checks and
    // advances the authority state.
    private fun validateIsoTpFrame(command: String, authorization: IsoTpAuthorization) {
        var frame = parseFrame(command)
        if (frame.size != 8) throw deniedIsoTp("ISO-TP raw frame must contain exactly eight bytes")
        if (authorization.addressing.mode.extended) {
            if (frame.first() != authorization.addressing.requestExtendedAddress) throw deniedIsoTp("wrong ISO-TP request extended address")
            frame = frame.drop(1)
        }
        val pci = frame.firstOrNull() ?: throw deniedIsoTp("missing ISO-TP PCI")
        when (pci and 0xF0) {
            // Only the form 30 00 00 with zero padding is allowed, and only after the whole
            // request went out and the reply was a first frame. Clearing the flag allows one flow
            // control per first frame.
            0x30 -> {
                if (!authorization.requestComplete || !authorization.responseNeedsFlowControl) throw deniedIsoTp("ISO-TP flow control is not a structural continuation")
                if (frame.take(3) != listOf(0x30, 0, 0)) throw deniedIsoTp("unsupported ISO-TP response flow control")
                if (!frame.drop(3).all { it == 0 }) throw deniedIsoTp("ISO-TP response flow control padding must be zero")
                authorization.responseNeedsFlowControl = false
            }
            0x00 -> {
                if (authorization.firstFrameSeen) throw deniedIsoTp("unexpected ISO-TP request continuation")
                val length = pci and 0x0F
                // The payload length must fit after the PCI. For a 3-byte payload 22 F1 90, "03 22
                // F1 90 00 00 00 00" passes, while a length of 7 with an extended address does not
                // fit.
                if (length != authorization.payload.size || length > frame.lastIndex) throw deniedIsoTp("single-frame length does not match logical request")
                validatePayloadChunk(frame.drop(1), authorization, length)
                authorization.firstFrameSeen = true
                authorization.requestComplete = true
            }
            0x10 -> {
                if (authorization.firstFrameSeen) throw deniedIsoTp("unexpected ISO-TP request continuation")
                // The 12-bit length comes from the PCI low nibble and the next byte, so a 20-byte
                // payload starts with "10 14" followed by its first 6 bytes.
                val length = ((pci and 0x0F) shl 8) or (frame.getOrElse(1) { -1 })
                if (length != authorization.payload.size) throw deniedIsoTp("first-frame length does not match logical request")
                authorization.firstFrameSeen = true
                validatePayloadChunk(frame.drop(2), authorization, minOf(frame.size - 2, authorization.payload.size))
            }
            0x20 -> {
                if (!authorization.firstFrameSeen) throw deniedIsoTp("logical request must begin with SF or FF")
                if (authorization.requestComplete) throw deniedIsoTp("unexpected ISO-TP request continuation")
                val sequence = pci and 0x0F
                if (sequence != authorization.nextSequence) throw deniedIsoTp("wrong ISO-TP consecutive-frame sequence")
                // Sequence numbers run 1 to 15 and then wrap to 0. For 20 bytes, FF carries 6, CF1
                // carries 7 (total 13) and CF2 carries the last 7, which marks the request
                // complete.
                authorization.nextSequence = (authorization.nextSequence + 1) and 0x0F
                val remaining = authorization.payload.size - authorization.requestOffset
                validatePayloadChunk(frame.drop(1), authorization, minOf(frame.size - 1, remaining))
                authorization.requestComplete = authorization.requestOffset == authorization.payload.size
            }
            else -> throw deniedIsoTp(if (authorization.firstFrameSeen) "unexpected ISO-TP request continuation" else "logical request must begin with SF or FF")
        }
    }

    // Checks the next expected payload bytes at requestOffset, requires every byte after them to
    // be 0x00 padding, and only then advances the offset.
    private fun validatePayloadChunk(framed: List<Int>, authorization: IsoTpAuthorization, expected: Int) {
        val expectedBytes = authorization.payload.drop(authorization.requestOffset).take(expected).map { it.toInt() and 0xFF }
        if (framed.take(expected) != expectedBytes) throw deniedIsoTp("ISO-TP frame payload does not match authorized logical request")
        if (!framed.drop(expected).all { it == 0 }) throw deniedIsoTp("ISO-TP frame payload does not match authorized logical request")
        authorization.requestOffset += expected
    }

    // Uses only the first response line that starts with the single expected responder id and has
    // at least one byte after it. With "7E8" and the line "7E8 10 14 62 ...", the frame starts
    // 0x10, so flow control becomes needed; any other PCI clears the flag.
    private fun observeIsoTpResponse(raw: String) { synchronized(this) {
        val authority = isoTpAuthorization ?: return
        if (authority.connectionSessionId != connectionSessionId()) {
            isoTpAuthorization = null
            return
        }
        val expected = authority.addressing.expectedResponders.singleOrNull() ?: return
        val responseHex = (raw.uppercase().split('\r', '\n').firstNotNullOfOrNull { token -> token.filter { it in '0'..'9' || it in 'A'..'F' }.takeIf { it.startsWith(expected) && it.length >= expected.length + 2 } } ?: return).drop(expected.length).take(16)
        // Empty or odd-length hex leaves the flag unchanged.
        if (responseHex.length < 2 || responseHex.length % 2 != 0) return
        val frame = responseHex.chunked(2).map { it.toInt(16) }.let { candidate -> if (authority.addressing.mode.extended) candidate.takeIf { it.firstOrNull() == authority.addressing.responseExtendedAddress }?.drop(1) else candidate } ?: return
        authority.responseNeedsFlowControl = ((frame.firstOrNull() ?: -1) and 0xF0) == 0x10
    } }

    // Text that does not parse as an 8-byte frame counts as not flow control, so ordinary AT or
    // OBD commands pass this check.
    private fun isIsoTpFlowControl(command: String): Boolean = runCatching { parseFrame(command) }.getOrDefault(emptyList()).let {
        ((it.firstOrNull() ?: -1) and 0xF0) == 0x30 || ((it.getOrNull(1) ?: -1) and 0xF0) == 0x30
    }

    private fun parseFrame(command: String): List<Int> {
        val compact = command.replace(" ", "").trim()
        // Spaces are removed first, so "02 01 00 00 00 00 00 00" and "0201000000000000" parse
        // alike. Anything other than 16 hex digits throws IllegalArgumentException.
        require(compact.length == 16 && compact.all { it.uppercaseChar() in '0'..'9' || it.uppercaseChar() in 'A'..'F' }) { "Failed requirement." }
        return compact.chunked(2).map { it.toInt(16) }
    }

    // endIsoTpRequest synchronizes on this. That is fine inside the callers' synchronized blocks
    // because JVM monitors are reentrant. The detail text travels as a suppressed exception on the
    // firewall's denial for an empty payload.
    private fun deniedIsoTp(detail: String, clearAuthorization: Boolean = true): CommandDeniedException {
        if (clearAuthorization) endIsoTpRequest()
        return CommandDeniedException(CommandFirewall.evaluate(FinalPhysicalRequest.ObdBytes(ByteArray(0), ObdRequestEncoding.DIAGNOSTIC_PAYLOAD), commandPolicy)).also { it.addSuppressed(IllegalStateException(detail)) }
    }

    // The first recorded failure gets call id "1", and ids increase for the lifetime of this
    // bridge.
    private val callIdCounter = AtomicLong(0)

    private fun recordReadFailure(command: String?, timeoutMs: Long, error: Exception) {
        // Only an IOException whose message contains "timed out" in any case counts as TIMEOUT;
        // all other errors, including a null message, count as EXCEPTION.
        val outcome = if (error is IOException && error.message?.contains("Timed out", ignoreCase = true) == true) DiagnosticEvidenceOutcome.TIMEOUT else DiagnosticEvidenceOutcome.EXCEPTION
        lastFailure = if (outcome == DiagnosticEvidenceOutcome.TIMEOUT) TransportFailureKind.TIMEOUT else TransportFailureKind.EXCEPTION
        // Each event is tagged MODULE_SCAN and redacts the stable id before storing it. A missing
        // last command is recorded as "unknown".
        evidenceRecorder.record(DiagnosticEvidenceEvent(callId = callIdCounter.incrementAndGet().toString(), phase = DiagnosticEvidencePhase.MODULE_SCAN, command = command ?: "unknown", outcome = outcome, timestampMs = System.currentTimeMillis(), connectionSessionId = connectionSessionId(), driveSessionId = driveSessionId(), operationId = operationId, transportType = transportType.name, stableIdHash = DiagnosticEvidenceEvent.redactStableId(stableId), timeoutMs = timeoutMs, technicalMessage = error.message))
    }
}
