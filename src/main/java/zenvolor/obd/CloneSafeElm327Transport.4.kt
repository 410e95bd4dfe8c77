package zenvolor.obd

import com.welrivex.dashobd.uds.Task11UdsRequestContext
import com.welrivex.dashobd.uds.UdsChannelFailureException
import com.welrivex.dashobd.uds.UdsTransportFailure
import com.welrivex.dashobd.uds.UdsWireEvidence
import kotlin.jvm.internal.Ref

class CloneSafeElm327Transport(
    private val delayMs: suspend (Long) -> Unit
) {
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
        context: Task11UdsRequestContext,
        maxFlowControlWait: Int
    ): String {
        require(maxFlowControlWait >= 0)
        val addressing = context.addressing
        // Only physical addressing is accepted. Functional requests are rejected here.
        require(!addressing.mode.functional)
        val payload = parsePayload(request)
        // One PCI byte leaves 7 data bytes. Extended addressing spends one more byte on the target
        // address.
        val singleCapacity = if (addressing.mode.extended) 6 else 7
        val fcBytes = encodeFlowControl(flowControl, addressing)
        // 4095 is the most a 12-bit first-frame length field can hold.
        if (payload.size > 4095) {
            throw UdsChannelFailureException(
                message = "outgoing multi-frame request exceeds ISO-TP length",
                evidence = UdsWireEvidence(),
                transportFailure = UdsTransportFailure.UNSUPPORTED_ADDRESSING
            )
        }
        // These counters are mutable refs so that every write and read helper adds to the same
        // totals. The evidence for validation is built from them.
        val rawPolls = Ref.IntRef()
        val rawEchoBaselineChars = Ref.IntRef()
        val admittedFrameEchoes = Ref.IntRef()
        val admittedInitialEchoes = Ref.IntRef()
        if (payload.size <= singleCapacity) {
            writeFirstFrame(context, admittedInitialEchoes, admittedFrameEchoes, rawEchoBaselineChars, rawPolls, encodeSingleFrame(payload, addressing))
            val raw = readRawResponse(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
            if (!isIncompleteMultiFrame(raw)) {
                validateAddressedResponse(raw, addressing, requestWithFlowControlAdmittedEvidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
                return raw
            }
            // The reply started a multi-frame response: send flow control and read the remainder.
            writeContinuationFrame(addressing, context, admittedFrameEchoes, admittedInitialEchoes, rawEchoBaselineChars, rawPolls, fcBytes, true)
            val unparsedTail = readRawResponse(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
            // An empty tail leaves raw unchanged after trimming.
            val combined = "$raw $unparsedTail".trim()
            validateAddressedResponse(combined, addressing, requestWithFlowControlAdmittedEvidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
            return combined
        }
        // A first frame spends two bytes on PCI (protocol control information), leaving 6 data
        // bytes, or 5 with extended addressing.
        val firstCapacity = if (addressing.mode.extended) 5 else 6
        writeFirstFrame(context, admittedInitialEchoes, admittedFrameEchoes, rawEchoBaselineChars, rawPolls, encodeFirstFrame(payload, firstCapacity, addressing))
        var flow = awaitFlowControl(addressing, maxFlowControlWait, context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes)
        // Example: a 20-byte payload with normal addressing sends 6 bytes in the first frame, then
        // consecutive frames of 7 and 7.
        var offset = firstCapacity
        var sequence = 1
        var block = 0
        while (offset < payload.size) {
            // A block size of 0 means the receiver wants no further flow control. Otherwise, wait
            // for a new flow control frame after every blockSize consecutive frames.
            if (flow.blockSize > 0 && block >= flow.blockSize) {
                flow = awaitFlowControl(addressing, maxFlowControlWait, context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes)
                block = 0
            }
            val separationDelay = separationDelayMs(flow.separationTime)
            if (separationDelay > 0) delayMs(separationDelay)
            val chunk = payload.drop(offset).take(singleCapacity)
            writeContinuationFrame(addressing, context, admittedFrameEchoes, admittedInitialEchoes, rawEchoBaselineChars, rawPolls, encodeConsecutiveFrame(sequence, chunk, addressing), false)
            offset += chunk.size
            block += 1
            // ISO-TP sequence numbers are four bits, so after 15 the counter wraps to 0. It starts
            // at 1 because the first frame counts as 0.
            sequence = (sequence + 1) and 0xF
        }
        val raw = readRawResponse(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
        if (!isIncompleteMultiFrame(raw)) {
            validateAddressedResponse(raw, addressing, requestWithFlowControlAdmittedEvidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
            return raw
        }
        // The reply started a multi-frame response: send flow control and read the remainder.
        writeContinuationFrame(addressing, context, admittedFrameEchoes, admittedInitialEchoes, rawEchoBaselineChars, rawPolls, fcBytes, true)
        val unparsedTail = readRawResponse(context, readTimeoutMs, rawPolls, rawEchoBaselineChars, admittedInitialEchoes, admittedFrameEchoes, false)
        val combined = "$raw $unparsedTail".trim()
        validateAddressedResponse(combined, addressing, requestWithFlowControlAdmittedEvidence(admittedInitialEchoes, rawEchoBaselineChars, admittedFrameEchoes, rawPolls))
        return combined
    }
}
