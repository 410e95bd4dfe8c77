package zenvolor.obd

import android.util.Log
import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.IsoTpLogicalRequestTransport
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.TransportReadFailedException
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsChannelFailureException
import com.welrivex.dashobd.uds.UdsWireEvidence
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import java.util.concurrent.atomic.AtomicLong

// Runs ELM327 requests over the diagnostic link, handles logical UDS requests
// and multi-frame flow control.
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
    private var logicalRequestOpen = false
    private val callIdCounter = AtomicLong(0L)

    // Hex frame patterns with the PCI nibble (1 = first frame, 2 = consecutive frame)
    // at pciOffset; the extended variants expect two more hex digits before the PCI.
    private val firstFrameRe = Regex("[0-9A-Fa-f]{$pciOffset}1[0-9A-Fa-f]{${17 - pciOffset}}")
    // Each pattern matches exactly 18 contiguous hex digits, e.g. pciOffset 4 gives 4 digits, the
    // PCI nibble, then 13 digits. pciOffset above 15 makes an extended count negative.
    private val consecFrameRe = Regex("[0-9A-Fa-f]{$pciOffset}2[0-9A-Fa-f]{${17 - pciOffset}}")
    private val extendedFirstFrameRe = Regex("[0-9A-Fa-f]{${pciOffset + 2}}1[0-9A-Fa-f]{${15 - pciOffset}}")
    private val extendedConsecFrameRe = Regex("[0-9A-Fa-f]{${pciOffset + 2}}2[0-9A-Fa-f]{${15 - pciOffset}}")

    /**
     * Open an ELM327 logical UDS request. On ISO-TP capable transports the
     * request is also opened on the transport itself.
     */
    suspend fun beginLogicalRequest(request: String, addressing: UdsAddressingContext) {
        // Only one logical request may be open at a time.
        if (logicalRequestOpen) {
            throw IllegalStateException("overlapping logical UDS request")
        }
        val requestBytes = parsePayload(request).map { it.toByte() }.toByteArray()
        (transport as? IsoTpLogicalRequestTransport)?.beginIsoTpRequest(requestBytes, addressing)
        // The flag is set only after the transport accepts the request, so a failure there leaves
        // no request open.
        logicalRequestOpen = true
    }

    // Safe to call repeatedly; the transport is told to end only while a request is open.
    fun endLogicalRequest() {
        if (logicalRequestOpen) {
            logicalRequestOpen = false
            (transport as? IsoTpLogicalRequestTransport)?.endIsoTpRequest()
        }
    }

    fun isIncompleteMultiFrame(raw: String): Boolean {
        // A STOPPED reply is treated as incomplete, so the flow-control phase runs.
        if (raw.contains("STOPPED", ignoreCase = true)) return true
        val hasFF = firstFrameRe.containsMatchIn(raw)
        val hasCF = consecFrameRe.containsMatchIn(raw)
        // A first frame with no consecutive frame means the rest of the message still needs flow
        // control.
        if (hasFF && !hasCF) return true
        val hasExtFF = extendedFirstFrameRe.containsMatchIn(raw)
        val hasExtCF = extendedConsecFrameRe.containsMatchIn(raw)
        return hasExtFF && !hasExtCF
    }

    suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        flowControlDelayMs: Long = 0L,
    ): String {
        log("CloneSafeTransport", "FC: request=$request fc=$flowControl pciOffset=$pciOffset")
        var requestFramesWritten = 0
        val phase1 = try {
            writePhysical((request + "\r").toByteArray(Charsets.UTF_8))
            // Set only after the write returns, so failure evidence reports 0 frames if the write
            // itself threw.
            requestFramesWritten = 1
            val rawBytes = transport.read(readTimeoutMs)
            // ISO-8859-1 maps each byte to one character, so any reply decodes; carriage returns
            // become spaces.
            val text = String(rawBytes, Charsets.ISO_8859_1).replace("\r", " ").trim()
            throwIfMaskedFailure(request, UdsWireEvidence(requestFramesWritten))
            text
        } catch (cause: Throwable) {
            // Read failures pass through unwrapped; any other failure becomes a channel failure
            // carrying the frame count.
            if (cause is TransportReadFailedException) throw cause
            throw UdsChannelFailureException(
                cause.message ?: "UDS request transport failure",
                UdsWireEvidence(requestFramesWritten),
                cause
            )
        }
        log("CloneSafeTransport", "FC: phase1=${lineForLog(phase1)}")
        val incomplete = isIncompleteMultiFrame(phase1)
        if (!incomplete) {
            recordPhase(
                1,
                request,
                if (phase1.isBlank()) DiagnosticEvidenceOutcome.NO_DATA else DiagnosticEvidenceOutcome.SUCCESS,
            )
            return phase1
        }
        recordPhase(
            1,
            request,
            DiagnosticEvidenceOutcome.NO_DATA,
            "first frame only; escalating to flow control",
        )
        if (flowControlDelayMs > 0L) delayMs(flowControlDelayMs)
        val phase2 = try {
            writePhysical((flowControl + "\r").toByteArray(Charsets.UTF_8))
            val phase2Bytes = transport.read(readTimeoutMs)
            val text = String(phase2Bytes, Charsets.ISO_8859_1).replace("\r", " ").trim()
            // The evidence still counts only the request frame, not the flow-control frame.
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
        log("CloneSafeTransport", "FC: phase2=${lineForLog(phase2)}")
        recordPhase(
            2,
            flowControl,
            if (phase2.isBlank()) DiagnosticEvidenceOutcome.NO_DATA else DiagnosticEvidenceOutcome.SUCCESS,
        )
        // Both replies are joined with a space, first-frame text first.
        return "$phase1 $phase2"
    }

    private companion object {
        const val CONTINUATION_LABEL = "UDS_CONTINUATION"
        const val TAG = "CloneSafeTransport"
    }
}
