package zenvolor.obd

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.TransportFailureSignal
import com.welrivex.dashobd.connection.writeWithPhysicalAuthorization
import com.welrivex.dashobd.uds.Task11IsoTpContinuationFrames
import com.welrivex.dashobd.uds.Task11UdsRequestContext
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsChannelFailureException
import com.welrivex.dashobd.uds.UdsWireEvidence
import com.welrivex.dashobd.uds.validateUdsWire
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticEvidencePhase
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets

class CloneSafeElm327Transport(
    private val transport: DiagnosticTransport,
    private val evidenceRecorder: DiagnosticEvidenceRecorder,
    private val connectionSessionId: () -> String,
    private val driveSessionId: () -> String,
    private val operationId: String,
    private val physicalWriteAuthorization: PhysicalWriteAuthorization? = null,
    private val callIdCounter: AtomicLong = AtomicLong(0),
) {
    /**
     * Handles at most one flow-control round: if the first reply is still an incomplete
     * multi-frame, one flow-control frame is sent and a single further read is joined to it.
     */
    suspend fun awaitResponseWithFlowControlAdmitted(
        flowControl: String,
        readTimeoutMs: Long,
        context: Task11UdsRequestContext,
    ): String {
        val addressing = context.addressing
        var reads = 0

        // Reads one continuation response; the read count feeds the wire evidence on success and failure.
        suspend fun readContinuationResponse(): String = runCatching {
            val raw = context.physicalRequest.readResponse(readTimeoutMs)
            // ISO-8859-1 maps each byte to one char, and CR becomes a space so multi-line replies
            // split into tokens. The count rises only after a read succeeds.
            String(raw, Charsets.ISO_8859_1).replace("\r", " ").trim().also { reads++ }
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            throw UdsChannelFailureException(e.message ?: "Task 11 UDS continuation read failed", UdsWireEvidence(reads = reads), e)
        }

        val first = readContinuationResponse()
        if (!isIncompleteMultiFrame(first)) {
            validateAddressedResponse(first, addressing, UdsWireEvidence(reads = reads))
            return first
        }
        val frame = encodeFlowControl(flowControl, addressing)
        runCatching {
            context.physicalRequest.writeContinuationFrame(Task11IsoTpContinuationFrames.flowControl(frame, addressing))
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            throw UdsChannelFailureException(e.message ?: "Task 11 UDS continuation flow-control write failed", UdsWireEvidence(reads = reads), e)
        }
        val second = readContinuationResponse()
        // The two reads are validated together as one response rather than one at a time.
        val combined = "$first $second".trim()
        validateAddressedResponse(combined, addressing, UdsWireEvidence(reads = reads))
        return combined
    }

    private fun validateAddressedResponse(raw: String, addressing: UdsAddressingContext, evidence: UdsWireEvidence) {
        validateUdsWire(raw, addressing).failure?.let {
            throw UdsChannelFailureException("invalid ${addressing.mode.name} ISO-TP response: $it", evidence, failure = it)
        }
    }

    private suspend fun writePhysical(bytes: ByteArray) {
        // With an authorization, every physical write goes through writeWithPhysicalAuthorization;
        // without one, bytes go straight to the transport.
        physicalWriteAuthorization?.let { writeWithPhysicalAuthorization(transport, bytes, it) } ?: transport.write(bytes)
    }

    private fun parsePayload(request: String): List<Int> =
        request.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.map {
            // Each token must be exactly two hex digits; anything else throws
            // IllegalArgumentException.
            require(it.length == 2 && it.all { c -> c.isDigit() || c.uppercaseChar() in 'A'..'F' }) { "UDS request must contain hex byte pairs" }
            it.toInt(16)
        }

    private fun encodeSingleFrame(payload: List<Int>, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, listOf(payload.size) + payload)

    private fun encodeFirstFrame(payload: List<Int>, firstCapacity: Int, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, listOf(0x10 or ((payload.size shr 8) and 0x0F), payload.size and 0xFF) + payload.take(firstCapacity))

    private fun encodeConsecutiveFrame(sequence: Int, payload: List<Int>, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, listOf(0x20 or (sequence and 0x0F)) + payload)

    private fun encodeFlowControl(flowControl: String, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, parsePayload(flowControl).take(3))

    // Prepends the extended address when needed, then zero-pads to an 8-byte frame of hex pairs.
    private fun encodeFrame(addressing: UdsAddressingContext, bytes: List<Int>): String {
        // Extended mode without a request extended address throws here.
        val prefixed = if (addressing.mode.extended) listOf(requireNotNull(addressing.requestExtendedAddress)) + bytes else bytes
        // A three-byte payload "22 F1 90" as a single frame becomes "03 22 F1 90 00 00 00 00".
        val padded = prefixed + List((8 - prefixed.size).coerceAtLeast(0)) { 0 }
        return padded.take(8).joinToString(" ") { it.toString(16).uppercase(Locale.ROOT).padStart(2, '0') }
    }

    private fun throwIfMaskedFailure(command: String, wireEvidence: UdsWireEvidence) {
        (transport as? TransportFailureSignal)?.consumeLastFailure()?.let { kind ->
            throw UdsTransportReadFailedException(command, kind, wireEvidence)
        }
    }

    private fun recordPhase(
        phase: Int,
        command: String,
        outcome: DiagnosticEvidenceOutcome,
        technicalMessage: String? = null,
    ) {
        evidenceRecorder.record(
            DiagnosticEvidenceEvent(
                callId = callIdCounter.incrementAndGet().toString(),
                phase = DiagnosticEvidencePhase.FLOW_CONTROL,
                command = command,
                outcome = outcome,
                timestampEpochMs = System.currentTimeMillis(),
                connectionSessionId = connectionSessionId(),
                driveSessionId = driveSessionId(),
                operationId = operationId,
                transportType = transport.transportType.name,
                transportId = transport.stableId,
                failure = outcome != DiagnosticEvidenceOutcome.SUCCESS,
                technicalMessage = technicalMessage ?: "phase $phase",
            ),
        )
    }

    /**
     * Escaping CR and LF keeps each logged response on one line, capped at 500 chars.
     */
    private fun String.lineForLog(): String = replace("\r", "\\r").replace("\n", "\\n").take(500)

    // ISO-TP STmin: 0x00-0x7F are milliseconds, 0xF1-0xF9 are sub-millisecond and round up to 1 ms.
    private fun separationDelayMs(encoded: Int): Long = when (encoded) {
        in 0x00..0x7F -> encoded.toLong()
        in 0xF1..0xF9 -> 1L
        else -> 0L
    }

    private companion object
}
