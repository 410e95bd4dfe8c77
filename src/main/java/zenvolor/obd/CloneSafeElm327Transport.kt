/*
 * Sends UDS requests through an ELM327-style diagnostic transport as hex text commands. When a
 * reply holds a first frame but no consecutive frames, it sends flow control and reads the rest.
 * The calls come in three groups: plain calls that send the request and flow-control strings as
 * given, addressed calls that encode 8-byte ISO-TP frames for a UdsAddressingContext and check
 * replies against it, and admitted calls that route writes and reads through an
 * AdmittedUdsRequestContext. Outgoing multi-frame requests are split into a first frame and
 * consecutive frames, paced by the responder's flow control (continue, wait, overflow) and its
 * separation time. Per-call counters of writes and reads become the wire evidence in
 * UdsChannelFailureException, while the plain and continuation calls record phase events with the
 * evidence recorder.
 */
package zenvolor.obd

import android.util.Log
import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.IsoTpLogicalRequestTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.TransportReadFailedException
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsChannelFailureException
import com.welrivex.dashobd.uds.UdsClient
import com.welrivex.dashobd.uds.UdsWireEvidence
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import java.util.concurrent.atomic.AtomicLong
import com.welrivex.dashobd.uds.UdsFlowControlFrame
import com.welrivex.dashobd.uds.UdsFlowControlStatus
import com.welrivex.dashobd.uds.UdsTransportFailure
import com.welrivex.dashobd.uds.parseUdsFlowControl
import com.welrivex.dashobd.uds.validateUdsWire
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import com.welrivex.dashobd.uds.AdmittedUdsRequestContext
import com.welrivex.dashobd.layers.PhysicalDispatchRejectedException
import com.welrivex.dashobd.uds.IsoTpContinuationFrames
import com.welrivex.dashobd.connection.TransportFailureSignal
import com.welrivex.dashobd.connection.writeWithPhysicalAuthorization
import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidencePhase
import java.util.Locale
import kotlin.text.Charsets

// Runs ELM327 requests over the diagnostic link, handles logical UDS requests
// and multi-frame flow control.
// The counters passed as Ref.IntRef let each failure report how many frames were sent and how
// many flow-control frames were read so far.
class CloneSafeElm327Transport(
    private val transport: DiagnosticTransport,
    private val pciOffset: Int,
    private val delayMs: suspend (Long) -> Unit = { ms -> kotlinx.coroutines.delay(ms) },
    private val log: (tag: String, msg: String) -> Unit = { tag, msg -> Log.d(tag, msg) },
    private val evidenceRecorder: DiagnosticEvidenceRecorder = DiagnosticEvidenceRecorder.noop(),
    private val connectionSessionId: () -> String? = { null },
    private val driveSessionId: () -> String? = { null },
    private val operationId: String? = null,
    private val physicalWriteAuthorization: PhysicalWriteAuthorization? = null,
) {
    // True between beginLogicalRequest and endLogicalRequest, so a second begin throws and only
    // one logical request is open per instance; the flag is a plain var with no locking around its
    // check and set.
    private var logicalRequestOpen = false
    // Source of callId values for recorded evidence events; each recordPhase call takes the next
    // value, starting at 1.
    private val callIdCounter = AtomicLong(0L)

    // Hex frame patterns with the PCI nibble (1 = first frame, 2 = consecutive frame)
    // at pciOffset from the start of a frame; the extended variants expect two more hex digits before the PCI.
    private val firstFrameRe = Regex("(?<![0-9A-Fa-f])[0-9A-Fa-f]{$pciOffset}1[0-9A-Fa-f]{${17 - pciOffset}}")
    // Same layout as the first-frame pattern with PCI digit 2. Each pattern needs 18 contiguous
    // hex digits not preceded by another hex digit: for pciOffset 3 that is three digits, the PCI
    // digit, then 14 more. Replies printed with spaces between bytes therefore never match, and a
    // longer digit run still matches on its first 18 digits.
    private val consecFrameRe = Regex("(?<![0-9A-Fa-f])[0-9A-Fa-f]{$pciOffset}2[0-9A-Fa-f]{${17 - pciOffset}}")
    // The extended variants move the PCI digit two places right, leaving room for the
    // extended-address byte, and keep the 18-digit total: for pciOffset 3, five digits, the PCI
    // digit, then 12.
    private val extendedFirstFrameRe = Regex("(?<![0-9A-Fa-f])[0-9A-Fa-f]{${pciOffset + 2}}1[0-9A-Fa-f]{${15 - pciOffset}}")
    private val extendedConsecFrameRe = Regex("(?<![0-9A-Fa-f])[0-9A-Fa-f]{${pciOffset + 2}}2[0-9A-Fa-f]{${15 - pciOffset}}")

    /**
     * Open an ELM327 logical UDS request. On ISO-TP capable transports the
     * request is also opened on the transport itself.
     */
    suspend fun beginLogicalRequest(request: String, addressing: UdsAddressingContext) {
        // Checked before the payload is parsed or the transport is touched, so an overlapping call
        // changes nothing.
        if (logicalRequestOpen) {
            throw IllegalStateException("overlapping logical UDS request")
        }
        // Parsing first means a malformed request throws IllegalArgumentException before any
        // ISO-TP request is opened on the transport.
        val requestBytes = parsePayload(request).map { it.toByte() }.toByteArray()
        (transport as? IsoTpLogicalRequestTransport)?.beginIsoTpRequest(requestBytes, addressing)
        // Set only after the transport accepted the request, so if beginIsoTpRequest throws, no
        // request is left open and endLogicalRequest stays a no-op.
        logicalRequestOpen = true
    }

    // Idempotent: only the first call after a begin clears the flag and ends the transport's
    // ISO-TP request. For transports without ISO-TP support only the flag is cleared.
    fun endLogicalRequest() {
        if (logicalRequestOpen) {
            logicalRequestOpen = false
            (transport as? IsoTpLogicalRequestTransport)?.endIsoTpRequest()
        }
    }

    // Decides whether reply text is a multi-frame reply still waiting for flow control. Any
    // STOPPED text counts as incomplete. For pciOffset 3, a run of '7E8', '1' and 14 more hex
    // digits with no matching '7E82' run gives true. Once both standard patterns appear, the same
    // test runs on the extended patterns.
    fun isIncompleteMultiFrame(raw: String): Boolean {
        if (raw.contains("STOPPED", ignoreCase = true)) return true
        val hasFF = firstFrameRe.containsMatchIn(raw)
        val hasCF = consecFrameRe.containsMatchIn(raw)
        // A first frame together with a consecutive frame falls through to the extended test
        // rather than returning false here.
        if (hasFF && !hasCF) return true
        val hasExtFF = extendedFirstFrameRe.containsMatchIn(raw)
        val hasExtCF = extendedConsecFrameRe.containsMatchIn(raw)
        return hasExtFF && !hasExtCF
    }

    // Plain two-phase exchange: the request text is sent as given, then the flow-control text as
    // given when the reply is a lone first frame. Returns phase 1 alone or both phases joined by a
    // space; each completed phase is recorded with the evidence recorder.
    suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        flowControlDelayMs: Long = 0L,
    ): String {
        log(TAG, "FC: request=$request fc=$flowControl pciOffset=$pciOffset")
        var requestFramesWritten = 0
        // requestFramesWritten becomes 1 only after the write returns, so the evidence shows 0
        // when the write itself failed.
        val phase1 = try {
            writePhysical((request + "\r").toByteArray(Charsets.UTF_8))
            requestFramesWritten = 1
            val rawBytes = transport.read(readTimeoutMs)
            // ISO-8859-1 maps each byte to one char, so no byte is rejected; the CRs separating
            // adapter lines become spaces before trimming.
            val text = String(rawBytes, Charsets.ISO_8859_1).replace("\r", " ").trim()
            // A read can return bytes while the transport has recorded a failure; this consumes
            // that signal and throws instead of returning the text.
            throwIfMaskedFailure(request, UdsWireEvidence(requestFramesWritten))
            text
        } catch (cause: Throwable) {
            // Transport read failures keep their own type; every other throwable is wrapped with
            // the frame count reached so far.
            if (cause is TransportReadFailedException) throw cause
            throw UdsChannelFailureException(
                cause.message ?: "UDS request transport failure",
                UdsWireEvidence(requestFramesWritten),
                cause
            )
        }
        log(TAG, "FC: phase1=${phase1.lineForLog()}")
        val incomplete = isIncompleteMultiFrame(phase1)
        // A complete reply ends the call after one phase; a blank reply is recorded as NO_DATA,
        // anything else as SUCCESS.
        if (!incomplete) {
            recordPhase(
                1,
                request,
                if (phase1.isBlank()) DiagnosticEvidenceOutcome.NO_DATA else DiagnosticEvidenceOutcome.SUCCESS,
            )
            return phase1
        }
        // A lone first frame is recorded as NO_DATA for phase 1 before flow control goes out.
        recordPhase(
            1,
            request,
            DiagnosticEvidenceOutcome.NO_DATA,
            "first frame only; escalating to flow control",
        )
        // Optional pause before flow control; with the default 0, delayMs is not called at all.
        if (flowControlDelayMs > 0L) delayMs(flowControlDelayMs)
        val phase2 = try {
            // The flow-control string is sent as typed text; the addressed overload encodes it for
            // the addressing instead.
            writePhysical((flowControl + "\r").toByteArray(Charsets.UTF_8))
            val phase2Bytes = transport.read(readTimeoutMs)
            val text = String(phase2Bytes, Charsets.ISO_8859_1).replace("\r", " ").trim()
            // The evidence still reports one request frame, because the flow-control write is not
            // counted.
            throwIfMaskedFailure(flowControl, UdsWireEvidence(requestFramesWritten))
            text
        } catch (cause: Throwable) {
            if (cause is TransportReadFailedException) throw cause
            throw UdsChannelFailureException(
                cause.message ?: "UDS flow-control transport failure",
                UdsWireEvidence(requestFramesWritten),
                cause
            )
        }
        log(TAG, "FC: phase2=${phase2.lineForLog()}")
        recordPhase(
            2,
            flowControl,
            if (phase2.isBlank()) DiagnosticEvidenceOutcome.NO_DATA else DiagnosticEvidenceOutcome.SUCCESS,
        )
        // Phase 2 is returned as read, even if it is still incomplete; only one flow-control round
        // is made.
        return "$phase1 $phase2"
    }

    /**
     * Addressed variant: [request] goes out as ISO-TP frames for [addressing], a first frame and
     * consecutive frames paced by the sender's flow control (at most [maxSubsequentFlowControlFrames]
     * WAITs each time) when it does not fit in one frame. A functional request is one single frame.
     * An incomplete multi-frame reply gets [flowControl] and one further read; the reply is checked
     * against [addressing].
     */
    suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext,
        maxSubsequentFlowControlFrames: Int = UdsClient.DEFAULT_MAX_FLOW_CONTROL_WAIT,
    ): String {
        // Payload bytes are parsed from space-separated hex pairs; a token that is not a pair
        // throws IllegalArgumentException before any write.
        val payload = parsePayload(request)
        // A single frame holds 7 payload bytes after its 1-byte PCI, or 6 when an extended-address
        // byte comes first.
        val singleCapacity = if (addressing.mode.extended) 6 else 7
        // Functional requests skip segmentation and the counters, and go out as one single-frame
        // write.
        if (addressing.mode.functional) {
            return requestFunctionalSingleFrame(encodeSingleFrame(payload, addressing), readTimeoutMs, addressing)
        }
        // Counters shared with the helpers: frames written and sender flow-control frames read.
        // The helpers update them and build evidence from them when they throw.
        val sent = Ref.IntRef()
        val flowControlReads = Ref.IntRef()
        if (payload.size <= singleCapacity) {
            writeFrame(sent, flowControlReads, encodeSingleFrame(payload, addressing))
        } else {
            // The first frame spends 2 bytes on PCI and length, leaving 6 payload bytes, or 5 with
            // an extended address. Example: 10 bytes give '10 0A' plus bytes 0 to 5, then one
            // consecutive frame '21' with bytes 6 to 9 and three zero pads.
            val firstCapacity = if (addressing.mode.extended) 5 else 6
            writeFrame(sent, flowControlReads, encodeFirstFrame(payload, firstCapacity, addressing))
            // Nothing more is sent until the responder's flow control says continue; the frame it
            // returns sets the block size and separation time.
            var flow = awaitCts(addressing, maxSubsequentFlowControlFrames, readTimeoutMs, request, flowControlReads, sent)
            var offset = firstCapacity
            var sequence = 1
            var block = 0
            while (offset < payload.size) {
                // Block size 0 lets all remaining frames go without further flow control. Block
                // size 2, for example, waits for a new continue frame after every two consecutive
                // frames.
                if (flow.blockSize > 0 && block >= flow.blockSize) {
                    flow = awaitCts(addressing, maxSubsequentFlowControlFrames, readTimeoutMs, request, flowControlReads, sent)
                    block = 0
                }
                // STmin is applied before every consecutive frame, including the first one after
                // each continue frame.
                val separationDelay = separationDelayMs(flow.separationTime)
                if (separationDelay > 0) delayMs(separationDelay)
                // Each consecutive frame carries up to the single-frame capacity; the last chunk
                // may be shorter, and encodeFrame pads it.
                val chunk = payload.drop(offset).take(singleCapacity)
                writeFrame(sent, flowControlReads, encodeConsecutiveFrame(sequence, chunk, addressing))
                offset += chunk.size
                block += 1
                // Sequence numbers run 1 to 15 and then wrap to 0, matching the 4-bit ISO-TP
                // consecutive-frame counter.
                sequence = (sequence + 1) and 0xF
            }
        }
        // The response is read after the whole request has gone out; a read failure here is a
        // channel failure, not a flow-control timeout.
        val raw = readRaw(readTimeoutMs, request, flowControlReads, sent, false)
        if (!isIncompleteMultiFrame(raw)) {
            validateAddressedResponse(raw, addressing, flowControlEvidence(sent, flowControlReads))
            return raw
        }
        // One flow-control round for the response: encoded flow control is written and counted as
        // a frame, and one more read is appended.
        writeFrame(sent, flowControlReads, encodeFlowControl(flowControl, addressing))
        // trim drops the joining space when the first read was blank.
        val combined = "$raw ${readRaw(readTimeoutMs, flowControl, flowControlReads, sent, false)}".trim()
        validateAddressedResponse(combined, addressing, flowControlEvidence(sent, flowControlReads))
        return combined
    }

    // CONTINUATION_LABEL names continuation reads in evidence events and masked-failure
    // exceptions, where there is no command string; TAG is the log tag.
    private companion object {
        const val CONTINUATION_LABEL = "UDS_CONTINUATION"
        const val TAG = "CloneSafeTransport"
    }

    // Evidence for the addressed path: the first field is 1 once any frame is written, the second
    // is 0, then come total frames written and flow-control frames read. Example: a first frame
    // plus three consecutive frames after two flow-control reads gives 1, 0, 4, 2.
    private fun flowControlEvidence(sent: Ref.IntRef, flowControl: Ref.IntRef): UdsWireEvidence =
        UdsWireEvidence(
            if (sent.element > 0) 1 else 0,
            0,
            sent.element,
            flowControl.element
        )

    // A frame is counted only after its write returns, so evidence at failure shows the frames
    // already on the wire. Cancellation is rethrown unchanged; other errors are wrapped.
    private suspend fun writeFrame(sent: Ref.IntRef, flowControl: Ref.IntRef, command: String) {
        try {
            writePhysical((command + "\r").toByteArray())
            sent.element += 1
        } catch (error: Throwable) {
            if (error !is CancellationException) throw UdsChannelFailureException(
                message = error.message ?: "UDS frame write failed",
                wireEvidence = flowControlEvidence(sent, flowControl),
                cause = error
            )
            throw error
        }
    }

    // Read failures while waiting for sender flow control are reported as flow-control timeouts.
    private suspend fun readRaw(
        timeoutMs: Long,
        command: String,
        flowControl: Ref.IntRef,
        sent: Ref.IntRef,
        expectedFlowControl: Boolean
    ): String = try {
        // The masked-failure check runs before the counter increments, so a flow-control read that
        // fails there is not counted.
        transport.read(timeoutMs).toString(Charsets.ISO_8859_1).replace("\r", " ").trim().also {
            // While waiting for sender flow control, a fixed label is used in place of the request
            // text.
            throwIfMaskedFailure(if (expectedFlowControl) "UDS_SENDER_FLOW_CONTROL" else command, flowControlEvidence(sent, flowControl))
            if (expectedFlowControl) flowControl.element += 1
        }
    } catch (throwable: Throwable) {
        // An existing UdsChannelFailureException passes through. Any other throwable is wrapped:
        // as a flow-control timeout when a flow-control frame was expected, and as a channel
        // failure otherwise.
        if (throwable !is UdsChannelFailureException) throw UdsChannelFailureException(
            message = throwable.message ?: "UDS frame read failed",
            wireEvidence = flowControlEvidence(sent, flowControl),
            cause = throwable,
            udsTransportFailure = if (expectedFlowControl) UdsTransportFailure.FLOW_CONTROL_TIMEOUT else UdsTransportFailure.CHANNEL
        )
        throw throwable
    }

    // Reads until the responder's flow control says continue-to-send and returns that frame. Each
    // WAIT allows one more read, up to maxWaits: with maxWaits 2 a third WAIT in a row throws, and
    // with 0 the first WAIT throws. Every read counts toward flow-control reads.
    private suspend fun awaitCts(
        context: UdsAddressingContext,
        maxWaits: Int,
        timeoutMs: Long,
        command: String,
        flowControl: Ref.IntRef,
        sent: Ref.IntRef
    ): UdsFlowControlFrame {
        var waits = 0
        var response = readRaw(timeoutMs, command, flowControl, sent, true)
        while (true) {
            // Blank text means the read returned nothing, so it is reported as a flow-control
            // timeout.
            if (response.isBlank()) throw UdsChannelFailureException(
                message = "sender flow-control timeout",
                wireEvidence = flowControlEvidence(sent, flowControl),
                udsTransportFailure = UdsTransportFailure.FLOW_CONTROL_TIMEOUT
            )
            // Wire validation runs before parsing, so an addressing mismatch reports its own
            // failure kind rather than a parse failure.
            validateUdsWire(response, context).failure?.let {
                throw UdsChannelFailureException(
                    message = "invalid sender flow-control response: $it",
                    wireEvidence = flowControlEvidence(sent, flowControl),
                    udsTransportFailure = it
                )
            }
            // Text that validates but holds no flow-control frame is also reported as a
            // flow-control timeout.
            val frame = parseUdsFlowControl(response, context)
                ?: throw UdsChannelFailureException(
                    message = "expected sender flow-control frame",
                    wireEvidence = flowControlEvidence(sent, flowControl),
                    udsTransportFailure = UdsTransportFailure.FLOW_CONTROL_TIMEOUT
                )
            when (frame.status) {
                UdsFlowControlStatus.CONTINUE_TO_SEND -> return frame
                UdsFlowControlStatus.OVERFLOW -> throw UdsChannelFailureException(
                    message = "sender flow-control overflow",
                    wireEvidence = flowControlEvidence(sent, flowControl),
                    udsTransportFailure = UdsTransportFailure.FLOW_CONTROL_OVERFLOW
                )
                UdsFlowControlStatus.WAIT -> {
                    if (waits >= maxWaits) throw UdsChannelFailureException(
                        message = "sender flow-control WAIT budget exhausted",
                        wireEvidence = flowControlEvidence(sent, flowControl),
                        udsTransportFailure = UdsTransportFailure.FLOW_CONTROL_WAIT_EXHAUSTED
                    )
                    waits += 1
                    response = readRaw(timeoutMs, command, flowControl, sent, true)
                }
            }
        }
    }

    // Sends one functional single frame and returns the single reply, checked against the
    // addressing. A segmented reply is rejected with UNSUPPORTED_ADDRESSING, because continuing it
    // needs physical flow control to one specific responder.
    private suspend fun requestFunctionalSingleFrame(
        command: String,
        timeoutMs: Long,
        addressing: UdsAddressingContext
    ): String {
        // sent becomes 1 after the write, so a failed write reports zero writes in the evidence.
        var sent = 0
        return runCatching {
            writePhysical((command + "\r").toByteArray())
            sent = 1
            transport.read(timeoutMs).toString(Charsets.ISO_8859_1).replace("\r", " ").trim().also {
                throwIfMaskedFailure(command, UdsWireEvidence(diagnosticWrites = 1, rawFrameWrites = 1))
            }
        }.getOrElse { error ->
            when (error) {
                is TransportReadFailedException -> throw error
                is UdsChannelFailureException -> throw error
                else -> throw UdsChannelFailureException(
                    message = error.message ?: "functional UDS request transport failure",
                    wireEvidence = UdsWireEvidence(diagnosticWrites = sent, rawFrameWrites = sent),
                    cause = error
                )
            }
        }.also {
            // These checks see only successful text; failures from the block above have already
            // been thrown.
            if (isIncompleteMultiFrame(it)) throw UdsChannelFailureException(
                "functional segmented response requires responder-specific physical flow control",
                UdsWireEvidence(diagnosticWrites = 1, rawFrameWrites = 1),
                udsTransportFailure = UdsTransportFailure.UNSUPPORTED_ADDRESSING
            )
            validateAddressedResponse(it, addressing, UdsWireEvidence(diagnosticWrites = 1, rawFrameWrites = 1))
        }
    }

    /**
     * Reads the continuation of a segmented response. If it is still incomplete,
     * sends [flowControl] and appends the next read.
     */
    suspend fun awaitResponseWithFlowControl(flowControl: String, readTimeoutMs: Long): String {
        // The continuation read count for evidence becomes 1 only after the masked-failure check
        // passes, so a failure there reports 0.
        var continuationFrames = 0
        val continuation = try {
            val response = String(transport.read(readTimeoutMs), Charsets.ISO_8859_1).replace("\r", " ").trim()
            throwIfMaskedFailure(CONTINUATION_LABEL, UdsWireEvidence(continuationReads = continuationFrames))
            continuationFrames = 1
            response
        } catch (error: Throwable) {
            if (error !is TransportReadFailedException) {
                throw UdsChannelFailureException(
                    error.message ?: "UDS continuation transport failure",
                    UdsWireEvidence(continuationReads = continuationFrames),
                    error,
                )
            }
            throw error
        }
        log(TAG, "FC: continuation=${continuation.lineForLog()}")
        // A complete continuation returns after one read and one recorded phase.
        if (!isIncompleteMultiFrame(continuation)) {
            recordPhase(
                1,
                CONTINUATION_LABEL,
                if (continuation.isBlank()) DiagnosticEvidenceOutcome.NO_DATA else DiagnosticEvidenceOutcome.SUCCESS,
            )
            return continuation
        }
        // Flow control is sent as raw text, not encoded for any addressing.
        val remainder = try {
            writePhysical((flowControl + "\r").toByteArray())
            val response = String(transport.read(readTimeoutMs), Charsets.ISO_8859_1).replace("\r", " ").trim()
            throwIfMaskedFailure(flowControl, UdsWireEvidence(continuationReads = continuationFrames))
            response
        } catch (error: Throwable) {
            if (error !is TransportReadFailedException) {
                throw UdsChannelFailureException(
                    error.message ?: "UDS continuation flow-control failure",
                    UdsWireEvidence(continuationReads = continuationFrames),
                    error,
                )
            }
            throw error
        }
        recordPhase(
            2,
            flowControl,
            if (remainder.isBlank()) DiagnosticEvidenceOutcome.NO_DATA else DiagnosticEvidenceOutcome.SUCCESS,
        )
        // The parts are joined without trimming, so a blank remainder leaves a trailing space.
        return "$continuation $remainder"
    }

    /**
     * Addressed variant: flow control is encoded for the responder and every
     * returned response is checked against [addressing].
     */
    suspend fun awaitResponseWithFlowControl(
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext,
    ): String {
        // Shared with the local read function, which increments it after each successful read.
        var continuationFrames = 0

        // Each call reads, checks for a masked failure, and only then counts, so evidence shows
        // only the reads that finished before a failure.
        suspend fun readContinuation(): String {
            try {
                val response = String(transport.read(readTimeoutMs), Charsets.ISO_8859_1).replace("\r", " ").trim()
                throwIfMaskedFailure(CONTINUATION_LABEL, UdsWireEvidence(continuationReads = continuationFrames))
                continuationFrames++
                return response
            } catch (error: Throwable) {
                // Failures that are already typed pass through unchanged, so the outer catch below
                // does not wrap them twice.
                if (error is TransportReadFailedException || error is UdsChannelFailureException) throw error
                throw UdsChannelFailureException(
                    error.message ?: "UDS continuation transport failure",
                    UdsWireEvidence(continuationReads = continuationFrames),
                    error,
                )
            }
        }

        val continuation = readContinuation()
        if (!isIncompleteMultiFrame(continuation)) {
            validateAddressedResponse(continuation, addressing, UdsWireEvidence(continuationReads = continuationFrames))
            return continuation
        }
        // The functional check runs only once a reply turns out to be segmented; complete
        // functional replies have already been returned above.
        if (addressing.mode.functional) {
            throw UdsChannelFailureException(
                "functional segmented continuation requires responder-specific physical flow control",
                UdsWireEvidence(continuationReads = continuationFrames),
                udsTransportFailure = UdsTransportFailure.UNSUPPORTED_ADDRESSING,
            )
        }
        // Encoding before the write means a malformed flow-control string throws
        // IllegalArgumentException before anything is sent.
        val encodedFlowControl = encodeFlowControl(flowControl, addressing)
        val remainder = try {
            writePhysical((encodedFlowControl + "\r").toByteArray())
            readContinuation()
        } catch (error: Throwable) {
            if (error is TransportReadFailedException || error is UdsChannelFailureException) throw error
            throw UdsChannelFailureException(
                error.message ?: "UDS continuation flow-control failure",
                UdsWireEvidence(continuationReads = continuationFrames),
                error,
            )
        }
        val combined = "$continuation $remainder"
        validateAddressedResponse(combined, addressing, UdsWireEvidence(continuationReads = continuationFrames))
        return combined
    }

    /**
     * Sends one physically addressed UDS request, segmenting it into ISO-TP first and consecutive frames
     * when it does not fit in a single frame, and returns the validated response.
     *
     * [flowControl] is encoded for [addressing] and sent whenever the response turns out to be an
     * incomplete multi-frame reply.
     */
    suspend fun requestWithFlowControlAdmitted(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext,
        maxFlowControlWait: Int
    ): String {
        // A negative wait budget is rejected; 0 means the first WAIT from the responder fails the
        // request.
        require(maxFlowControlWait >= 0)
        val addressing = context.addressing
        // Admitted requests are physical only; a functional context fails with
        // IllegalArgumentException.
        require(!addressing.mode.functional)
        val payload = parsePayload(request)
        val singleCapacity = if (addressing.mode.extended) 6 else 7
        // Flow control is encoded up front, so a bad flow-control string fails before any frame is
        // written.
        val fcBytes = encodeFlowControl(flowControl, addressing)
        // The first frame's length field is 12 bits, so 4095 (0xFFF) bytes is the most one request
        // can carry; a larger payload fails with empty evidence before any write.
        if (payload.size > 4095) {
            throw UdsChannelFailureException(
                message = "outgoing multi-frame request exceeds ISO-TP length",
                wireEvidence = UdsWireEvidence(),
                udsTransportFailure = UdsTransportFailure.UNSUPPORTED_ADDRESSING
            )
        }
        // rawPolls counts flow-control reads, rawEchoBaselineChars response reads,
        // admittedFrameEchoes frame writes and admittedInitialEchoes request writes. All are
        // IntRefs passed by position, so each call must keep the parameter order its helper
        // declares.
        val rawPolls = Ref.IntRef()
        val rawEchoBaselineChars = Ref.IntRef()
        val admittedFrameEchoes = Ref.IntRef()
        val admittedInitialEchoes = Ref.IntRef()
        if (payload.size <= singleCapacity) {
            // The first frame goes through the admitted physical request's first-frame write, not
            // through writePhysical.
            writeFirst(context, admittedInitialEchoes, admittedFrameEchoes, rawEchoBaselineChars, rawPolls, encodeSingleFrame(payload, addressing))
            val raw = readRaw(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
            if (!isIncompleteMultiFrame(raw)) {
                validateAddressedResponse(raw, addressing, evidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
                return raw
            }
            // The reply started a multi-frame response: send flow control and read the remainder.
            writeContinuation(addressing, context, admittedFrameEchoes, admittedInitialEchoes, rawEchoBaselineChars, rawPolls, fcBytes, true)
            val unparsedTail = readRaw(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
            // trim drops the joining space when the first read was blank.
            val combined = "$raw $unparsedTail".trim()
            validateAddressedResponse(combined, addressing, evidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
            return combined
        }
        val firstCapacity = if (addressing.mode.extended) 5 else 6
        writeFirst(context, admittedInitialEchoes, admittedFrameEchoes, rawEchoBaselineChars, rawPolls, encodeFirstFrame(payload, firstCapacity, addressing))
        // Nothing beyond the first frame goes out until the responder returns continue-to-send.
        var flow = awaitCts(addressing, maxFlowControlWait, context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes)
        var offset = firstCapacity
        var sequence = 1
        var block = 0
        while (offset < payload.size) {
            if (flow.blockSize > 0 && block >= flow.blockSize) {
                flow = awaitCts(addressing, maxFlowControlWait, context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes)
                block = 0
            }
            val separationDelay = separationDelayMs(flow.separationTime)
            if (separationDelay > 0) delayMs(separationDelay)
            val chunk = payload.drop(offset).take(singleCapacity)
            // Consecutive frames go through writeContinuation, which wraps the encoded text with
            // IsoTpContinuationFrames.consecutive.
            writeContinuation(addressing, context, admittedFrameEchoes, admittedInitialEchoes, rawEchoBaselineChars, rawPolls, encodeConsecutiveFrame(sequence, chunk, addressing), false)
            offset += chunk.size
            block += 1
            sequence = (sequence + 1) and 0xF
        }
        // The response read is counted as a response read, and a failure here is reported as a
        // channel failure.
        val raw = readRaw(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
        if (!isIncompleteMultiFrame(raw)) {
            validateAddressedResponse(raw, addressing, evidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
            return raw
        }
        // The reply started a multi-frame response: send flow control and read the remainder.
        writeContinuation(addressing, context, admittedFrameEchoes, admittedInitialEchoes, rawEchoBaselineChars, rawPolls, fcBytes, true)
        val unparsedTail = readRaw(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
        val combined = "$raw $unparsedTail".trim()
        validateAddressedResponse(combined, addressing, evidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
        return combined
    }

    // Builds wire evidence from the four counters in the order request writes, response reads,
    // frame writes, flow-control reads.
    private fun evidence(
        requestWrites: Ref.IntRef,
        responseReads: Ref.IntRef,
        frameWrites: Ref.IntRef,
        flowControlReads: Ref.IntRef
    ): UdsWireEvidence =
        UdsWireEvidence(requestWrites.element, responseReads.element, frameWrites.element, flowControlReads.element)

    // Writes the first or only frame of an admitted request. The write counters are set to 1
    // rather than incremented, since a request writes exactly one first frame.
    private suspend fun writeFirst(
        requestContext: AdmittedUdsRequestContext,
        requestWrites: Ref.IntRef,
        frameWrites: Ref.IntRef,
        responseReads: Ref.IntRef,
        flowControlReads: Ref.IntRef,
        command: String
    ) {
        try {
            requestContext.physicalRequest.writeFirstDiagnosticFrame((command + "\r").toByteArray(Charsets.UTF_8))
            requestWrites.element = 1
            frameWrites.element = 1
        } catch (e: Throwable) {
            // Cancellation and dispatch rejection propagate unchanged
            if (e is CancellationException || e is PhysicalDispatchRejectedException) throw e
            throw UdsChannelFailureException(
                e.message ?: "Task 11 UDS first-frame write failed",
                evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                e
            )
        }
    }

    // Writes one continuation frame: flow control for the response when flowControl is true,
    // otherwise a consecutive frame of the request. It counts as a frame write once the write
    // returns, and request writes stay as writeFirst set them.
    private suspend fun writeContinuation(
        addressing: UdsAddressingContext,
        requestContext: AdmittedUdsRequestContext,
        frameWrites: Ref.IntRef,
        requestWrites: Ref.IntRef,
        responseReads: Ref.IntRef,
        flowControlReads: Ref.IntRef,
        payload: String,
        flowControl: Boolean
    ) {
        try {
            val frame = if (flowControl) {
                IsoTpContinuationFrames.flowControl(payload, addressing)
            } else {
                IsoTpContinuationFrames.consecutive(payload, addressing)
            }
            requestContext.physicalRequest.writeContinuationFrame(frame)
            frameWrites.element++
        } catch (e: Throwable) {
            if (e is CancellationException || e is PhysicalDispatchRejectedException) throw e
            throw UdsChannelFailureException(
                e.message ?: "Task 11 UDS continuation write failed",
                evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                e
            )
        }
    }

    // Reads one response through the admitted request. flowControl picks which counter a
    // successful read adds to, and whether a failure is reported as a flow-control timeout or a
    // channel failure. A read that throws adds to neither counter.
    private suspend fun readRaw(
        requestContext: AdmittedUdsRequestContext,
        timeoutMs: Long,
        flowControlReads: Ref.IntRef,
        responseReads: Ref.IntRef,
        requestWrites: Ref.IntRef,
        frameWrites: Ref.IntRef,
        flowControl: Boolean
    ): String {
        try {
            val bytes = requestContext.physicalRequest.readResponse(timeoutMs)
            val text = String(bytes, Charsets.ISO_8859_1).replace("\r", " ").trim()
            if (flowControl) {
                flowControlReads.element++
                return text
            }
            responseReads.element++
            return text
        } catch (e: Throwable) {
            if (e is CancellationException || e is PhysicalDispatchRejectedException) throw e
            throw UdsChannelFailureException(
                e.message ?: "Task 11 UDS read failed",
                evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                e,
                if (flowControl) UdsTransportFailure.FLOW_CONTROL_TIMEOUT else UdsTransportFailure.CHANNEL
            )
        }
    }

    // Same wait loop as the other awaitCts, but reading through the admitted request. A blank read
    // gets no separate check here and goes through wire validation and parsing like any other
    // text.
    private suspend fun awaitCts(
        addressing: UdsAddressingContext,
        waitBudget: Int,
        physicalRequest: AdmittedUdsRequestContext,
        timeoutMs: Long,
        flowControlReads: Ref.IntRef,
        responseReads: Ref.IntRef,
        requestWrites: Ref.IntRef,
        frameWrites: Ref.IntRef
    ): UdsFlowControlFrame {
        var waits = 0
        var raw = readRaw(
            physicalRequest,
            timeoutMs,
            flowControlReads,
            responseReads,
            requestWrites,
            frameWrites,
            true
        )
        while (true) {
            val failure = validateUdsWire(raw, addressing).failure
            if (failure != null) {
                throw UdsChannelFailureException(
                    "invalid sender flow-control response: $failure",
                    evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                    udsTransportFailure = failure
                )
            }
            val frame = parseUdsFlowControl(raw, addressing) ?: throw UdsChannelFailureException(
                "expected sender flow-control frame",
                evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                udsTransportFailure = UdsTransportFailure.FLOW_CONTROL_TIMEOUT
            )
            when (frame.status) {
                UdsFlowControlStatus.CONTINUE_TO_SEND -> return frame
                UdsFlowControlStatus.OVERFLOW -> throw UdsChannelFailureException(
                    "sender flow-control overflow",
                    evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                    udsTransportFailure = UdsTransportFailure.FLOW_CONTROL_OVERFLOW
                )
                UdsFlowControlStatus.WAIT -> {
                    // waits counts the WAIT frames already accepted, so a budget of n allows n
                    // extra reads before this throws.
                    if (waits >= waitBudget) {
                        throw UdsChannelFailureException(
                            "sender flow-control WAIT budget exhausted",
                            evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                            udsTransportFailure = UdsTransportFailure.FLOW_CONTROL_WAIT_EXHAUSTED
                        )
                    }
                    waits++
                    raw = readRaw(
                        physicalRequest,
                        timeoutMs,
                        flowControlReads,
                        responseReads,
                        requestWrites,
                        frameWrites,
                        true
                    )
                }
            }
        }
    }

    // Reads the rest of an admitted segmented response: one read, and if that is a lone first
    // frame, encoded flow control through writeContinuationFrame and one more read. Only reads are
    // counted in the evidence; the flow-control write is not.
    suspend fun awaitResponseWithFlowControlAdmitted(
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext,
    ): String {
        val addressing = context.addressing
        var reads = 0

        // Reads one continuation response; the read count feeds the wire evidence on success and failure.
        suspend fun readContinuationResponse(): String = runCatching {
            val raw = context.physicalRequest.readResponse(readTimeoutMs)
            String(raw, Charsets.ISO_8859_1).replace("\r", " ").trim().also { reads++ }
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            // Cancellation is rethrown above; any other failure is wrapped with the reads
            // completed so far.
            throw UdsChannelFailureException(e.message ?: "Task 11 UDS continuation read failed", UdsWireEvidence(continuationReads = reads), e)
        }

        val first = readContinuationResponse()
        if (!isIncompleteMultiFrame(first)) {
            validateAddressedResponse(first, addressing, UdsWireEvidence(continuationReads = reads))
            return first
        }
        // Encoding happens before the write, so a malformed flow-control string fails before
        // anything is sent.
        val frame = encodeFlowControl(flowControl, addressing)
        runCatching {
            context.physicalRequest.writeContinuationFrame(IsoTpContinuationFrames.flowControl(frame, addressing))
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            throw UdsChannelFailureException(e.message ?: "Task 11 UDS continuation flow-control write failed", UdsWireEvidence(continuationReads = reads), e)
        }
        val second = readContinuationResponse()
        // trim drops the joining space when the first read was blank.
        val combined = "$first $second".trim()
        validateAddressedResponse(combined, addressing, UdsWireEvidence(continuationReads = reads))
        return combined
    }

    // Throws with the validator's failure kind and the caller's evidence, and the message names
    // the addressing mode; returns normally when validation finds no failure.
    private fun validateAddressedResponse(raw: String, addressing: UdsAddressingContext, evidence: UdsWireEvidence) {
        validateUdsWire(raw, addressing).failure?.let {
            throw UdsChannelFailureException("invalid ${addressing.mode.name} ISO-TP response: $it", evidence, udsTransportFailure = it)
        }
    }

    // Every plain and addressed write goes through here: the transport's authorized write when an
    // authorization was supplied, a plain write otherwise.
    private suspend fun writePhysical(bytes: ByteArray) {
        physicalWriteAuthorization?.let { transport.writeWithPhysicalAuthorization(bytes, it) } ?: transport.write(bytes)
    }

    // Splits on whitespace and accepts only two-digit hex tokens in either case; for example '22
    // f1 90' gives 0x22, 0xF1, 0x90. A blank request gives an empty list.
    private fun parsePayload(request: String): List<Int> =
        request.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.map {
            require(it.length == 2 && it.all { c -> c.isDigit() || c.uppercaseChar() in 'A'..'F' }) { "UDS request must contain hex byte pairs" }
            it.toInt(16)
        }

    // The PCI byte is the payload length: 3 bytes give '03' followed by the bytes, padded to 8.
    private fun encodeSingleFrame(payload: List<Int>, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, listOf(payload.size) + payload)

    // PCI high nibble 1 carries the top 4 bits of the 12-bit length, and the next byte carries the
    // low 8 bits. Example: 300 bytes (0x12C) give '11 2C'.
    private fun encodeFirstFrame(payload: List<Int>, firstCapacity: Int, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, listOf(0x10 or ((payload.size shr 8) and 0x0F), payload.size and 0xFF) + payload.take(firstCapacity))

    // Sequence 3 gives PCI 0x23; only the low nibble of the sequence is used.
    private fun encodeConsecutiveFrame(sequence: Int, payload: List<Int>, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, listOf(0x20 or (sequence and 0x0F)) + payload)

    // Only the first three flow-control bytes are kept; for example '30 00 00' becomes '30 00 00
    // 00 00 00 00 00'.
    private fun encodeFlowControl(flowControl: String, addressing: UdsAddressingContext): String =
        encodeFrame(addressing, parsePayload(flowControl).take(3))

    // Prepends the extended address when needed, then zero-pads to an 8-byte frame of hex pairs.
    private fun encodeFrame(addressing: UdsAddressingContext, bytes: List<Int>): String {
        // requireNotNull throws IllegalArgumentException when extended mode has no request
        // extended address.
        val prefixed = if (addressing.mode.extended) listOf(requireNotNull(addressing.requestExtendedAddress)) + bytes else bytes
        val padded = prefixed + List((8 - prefixed.size).coerceAtLeast(0)) { 0 }
        // Anything past 8 bytes is cut off; each value prints as two-digit uppercase hex, so 10
        // becomes '0A'.
        return padded.take(8).joinToString(" ") { it.toString(16).uppercase(Locale.ROOT).padStart(2, '0') }
    }

    // Consumes the transport's last recorded failure, if the transport exposes one, and throws it
    // with the command label and the caller's evidence. Transports without this signal never throw
    // here.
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
        // Each event is stamped with the current wall-clock time and the session ids read at this
        // moment; the stable id is recorded only in redacted form.
        evidenceRecorder.record(
            DiagnosticEvidenceEvent(
                callId = callIdCounter.incrementAndGet().toString(),
                phase = DiagnosticEvidencePhase.FLOW_CONTROL,
                command = command,
                outcome = outcome,
                timestampMs = System.currentTimeMillis(),
                connectionSessionId = connectionSessionId(),
                driveSessionId = driveSessionId(),
                operationId = operationId,
                transportType = transport.transportType.name,
                stableIdHash = DiagnosticEvidenceEvent.redactStableId(transport.stableId),
                technicalMessage = technicalMessage ?: "phase $phase",
            ),
        )
    }

    // Escapes CR and LF and cuts the text to 500 chars, so each reply is logged as one bounded
    // line.
    private fun String.lineForLog(): String = replace("\r", "\\r").replace("\n", "\\n").take(500)

    // ISO-TP STmin: 0x00-0x7F are milliseconds, 0xF1-0xF9 are sub-millisecond and round up to 1 ms.
    private fun separationDelayMs(encoded: Int): Long = when (encoded) {
        in 0x00..0x7F -> encoded.toLong()
        in 0xF1..0xF9 -> 1L
        else -> 0L
    }
}
