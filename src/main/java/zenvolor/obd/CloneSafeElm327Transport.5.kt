package zenvolor.obd

import com.welrivex.dashobd.layers.PhysicalDispatchRejectedException
import com.welrivex.dashobd.uds.Task11IsoTpContinuationFrames
import com.welrivex.dashobd.uds.Task11UdsRequestContext
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsChannelFailureException
import com.welrivex.dashobd.uds.UdsFlowControlFrame
import com.welrivex.dashobd.uds.UdsFlowControlStatus
import com.welrivex.dashobd.uds.UdsTransportFailure
import com.welrivex.dashobd.uds.UdsWireEvidence
import com.welrivex.dashobd.uds.parseUdsFlowControl
import com.welrivex.dashobd.uds.validateUdsWire
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class CloneSafeElm327Transport (

) {

    /**
     * Snapshots the counters when a failure is raised, so the exception shows how far the exchange
     * got.
     */
    private fun evidence(
        requestWrites: Ref.IntRef,
        responseReads: Ref.IntRef,
        frameWrites: Ref.IntRef,
        flowControlReads: Ref.IntRef
    ): UdsWireEvidence =
        UdsWireEvidence(requestWrites.element, responseReads.element, frameWrites.element, flowControlReads.element)

    private suspend fun writeFirst(
        requestContext: Task11UdsRequestContext,
        requestWrites: Ref.IntRef,
        frameWrites: Ref.IntRef,
        responseReads: Ref.IntRef,
        flowControlReads: Ref.IntRef,
        command: String
    ) {
        try {
            // The ELM327 command line ends with a carriage return.
            requestContext.physicalRequest.writeFirstDiagnosticFrame((command + "\r").toByteArray(Charsets.UTF_8))
            // Both counters are set to 1, not incremented, and only once the write has returned.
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

    private suspend fun writeContinuation(
        addressing: UdsAddressingContext,
        requestContext: Task11UdsRequestContext,
        frameWrites: Ref.IntRef,
        requestWrites: Ref.IntRef,
        responseReads: Ref.IntRef,
        flowControlReads: Ref.IntRef,
        payload: String,
        flowControl: Boolean
    ) {
        try {
            val frame = if (flowControl) {
                Task11IsoTpContinuationFrames.flowControl(payload, addressing)
            } else {
                Task11IsoTpContinuationFrames.consecutive(payload, addressing)
            }
            requestContext.physicalRequest.writeContinuationFrame(frame)
            // A continuation write that throws is not counted.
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

    private suspend fun readRaw(
        requestContext: Task11UdsRequestContext,
        timeoutMs: Long,
        flowControlReads: Ref.IntRef,
        responseReads: Ref.IntRef,
        requestWrites: Ref.IntRef,
        frameWrites: Ref.IntRef,
        flowControl: Boolean
    ): String {
        try {
            val bytes = requestContext.physicalRequest.readResponse(timeoutMs)
            // ISO-8859-1 maps every byte to one char, so decoding never fails; CRs become spaces
            // so a multi-line reply reads as one line.
            val text = String(bytes, Charsets.ISO_8859_1).replace("\r", " ").trim()
            // Counters rise only after a read returns, so the evidence lists completed reads only.
            if (flowControl) {
                flowControlReads.element++
                return text
            }
            responseReads.element++
            return text
        } catch (e: Throwable) {
            // A failed read while awaiting flow control is tagged FLOW_CONTROL_TIMEOUT; any other
            // failed read is a CHANNEL failure.
            if (e is CancellationException || e is PhysicalDispatchRejectedException) throw e
            throw UdsChannelFailureException(
                e.message ?: "Task 11 UDS read failed",
                evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                e,
                if (flowControl) UdsTransportFailure.FLOW_CONTROL_TIMEOUT else UdsTransportFailure.CHANNEL
            )
        }
    }

    /**
     * Reads flow control until the sender gives CONTINUE_TO_SEND. Each WAIT costs one more read,
     * up to waitBudget of them; with waitBudget 2, a third WAIT throws after three reads. A budget
     * of 0 fails on the first WAIT.
     */
    private suspend fun awaitCts(
        addressing: UdsAddressingContext,
        waitBudget: Int,
        physicalRequest: Task11UdsRequestContext,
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
            // Wire validation runs before parsing, so its own failure reason is reported as it
            // stands.
            val failure = validateUdsWire(raw, addressing).failure
            if (failure != null) {
                throw UdsChannelFailureException(
                    "invalid sender flow-control response: $failure",
                    evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                    failure = failure
                )
            }
            // A reply that passes wire validation but is not a flow-control frame counts as a
            // flow-control timeout, not a channel fault.
            val frame = parseUdsFlowControl(raw, addressing) ?: throw UdsChannelFailureException(
                "expected sender flow-control frame",
                evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                failure = UdsTransportFailure.FLOW_CONTROL_TIMEOUT
            )
            when (frame.status) {
                UdsFlowControlStatus.CONTINUE_TO_SEND -> return frame
                UdsFlowControlStatus.OVERFLOW -> throw UdsChannelFailureException(
                    "sender flow-control overflow",
                    evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                    failure = UdsTransportFailure.FLOW_CONTROL_OVERFLOW
                )
                UdsFlowControlStatus.WAIT -> {
                    if (waits >= waitBudget) {
                        throw UdsChannelFailureException(
                            "sender flow-control WAIT budget exhausted",
                            evidence(requestWrites, responseReads, frameWrites, flowControlReads),
                            failure = UdsTransportFailure.FLOW_CONTROL_WAIT_EXHAUSTED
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

}
