package zenvolor.obd

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.TransportReadFailedException
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsChannelFailureException
import com.welrivex.dashobd.uds.UdsTransportFailure
import com.welrivex.dashobd.uds.UdsWireEvidence
import zenvolor.diagnostic.DiagnosticEvidenceOutcome

class CloneSafeElm327Transport(
    private val transport: DiagnosticTransport,
    private val log: (String, String) -> Unit,
) {

    /**
     * Reads the continuation of a segmented response. If it is still incomplete,
     * sends [flowControl] and appends the next read.
     */
    suspend fun awaitResponseWithFlowControl(flowControl: String, readTimeoutMs: Long): String {
        var continuationFrames = 0
        val continuation = try {
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail. CRs become spaces
            // so a multi-line reply is logged and checked as one line.
            val response = String(transport.read(readTimeoutMs), Charsets.ISO_8859_1).replace("\r", " ").trim()
            // This runs after the read but before the count rises, so a masked failure reports
            // zero continuation frames.
            throwIfMaskedFailure("UDS_CONTINUATION", UdsWireEvidence(continuationFrames = continuationFrames))
            continuationFrames = 1
            response
        } catch (error: Throwable) {
            // Read failures propagate unchanged. Any other error is wrapped so callers get the
            // frame count reached so far.
            if (error !is TransportReadFailedException) {
                throw UdsChannelFailureException(
                    error.message ?: "UDS continuation transport failure",
                    UdsWireEvidence(continuationFrames = continuationFrames),
                    error,
                )
            }
            throw error
        }
        log("CloneSafeTransport", "FC: continuation=${continuation.lineForLog()}")
        // A complete first read is returned as is, and no flow control is sent.
        if (!isIncompleteMultiFrame(continuation)) {
            recordPhase(
                1,
                "UDS_CONTINUATION",
                if (continuation.isBlank()) DiagnosticEvidenceOutcome.NO_DATA else DiagnosticEvidenceOutcome.SUCCESS,
            )
            return continuation
        }
        val remainder = try {
            // The CR ends the command line. The flow-control frame goes out only once the first
            // read has proven to be incomplete.
            writePhysical((flowControl + "\r").toByteArray())
            val response = String(transport.read(readTimeoutMs), Charsets.ISO_8859_1).replace("\r", " ").trim()
            throwIfMaskedFailure(flowControl, UdsWireEvidence(continuationFrames = continuationFrames))
            response
        } catch (error: Throwable) {
            if (error !is TransportReadFailedException) {
                throw UdsChannelFailureException(
                    error.message ?: "UDS continuation flow-control failure",
                    UdsWireEvidence(continuationFrames = continuationFrames),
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
        // The space joins the two reads the same way the CRs were joined inside each read.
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
        var continuationFrames = 0

        suspend fun readContinuation(): String {
            try {
                val response = String(transport.read(readTimeoutMs), Charsets.ISO_8859_1).replace("\r", " ").trim()
                throwIfMaskedFailure("UDS_CONTINUATION", UdsWireEvidence(continuationFrames = continuationFrames))
                // The count rises only after a read passes the masked-failure check. The evidence
                // then counts only frames already accepted.
                continuationFrames++
                return response
            } catch (error: Throwable) {
                // UdsChannelFailureException passes through unwrapped, keeping its own evidence
                // and failure kind.
                if (error is TransportReadFailedException || error is UdsChannelFailureException) throw error
                throw UdsChannelFailureException(
                    error.message ?: "UDS continuation transport failure",
                    UdsWireEvidence(continuationFrames = continuationFrames),
                    error,
                )
            }
        }

        val continuation = readContinuation()
        if (!isIncompleteMultiFrame(continuation)) {
            validateAddressedResponse(continuation, addressing, UdsWireEvidence(continuationFrames = continuationFrames))
            return continuation
        }
        // A functional request has no single responder to address flow control to. It fails before
        // anything is written.
        if (addressing.mode.functional) {
            throw UdsChannelFailureException(
                "functional segmented continuation requires responder-specific physical flow control",
                UdsWireEvidence(continuationFrames = continuationFrames),
                failure = UdsTransportFailure.UNSUPPORTED_ADDRESSING,
            )
        }
        val encodedFlowControl = encodeFlowControl(flowControl, addressing)
        val remainder = try {
            writePhysical((encodedFlowControl + "\r").toByteArray())
            readContinuation()
        } catch (error: Throwable) {
            // readContinuation has already classified its own errors, so this wraps failures from
            // writePhysical.
            if (error is TransportReadFailedException || error is UdsChannelFailureException) throw error
            throw UdsChannelFailureException(
                error.message ?: "UDS continuation flow-control failure",
                UdsWireEvidence(continuationFrames = continuationFrames),
                error,
            )
        }
        val combined = "$continuation $remainder"
        // The address check runs on the joined text, not on each read separately.
        validateAddressedResponse(combined, addressing, UdsWireEvidence(continuationFrames = continuationFrames))
        return combined
    }
}
