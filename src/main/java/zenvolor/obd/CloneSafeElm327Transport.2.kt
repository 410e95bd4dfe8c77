package zenvolor.obd

import com.welrivex.dashobd.connection.DiagnosticTransport
import com.welrivex.dashobd.connection.TransportReadFailedException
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

/**
 * Wraps a DiagnosticTransport; the counters passed as Ref.IntRef let each failure report how many
 * frames were sent and how many flow-control frames were read so far.
 */
class CloneSafeElm327Transport(
    private val transport: DiagnosticTransport
) {

    /**
     * The first field is 1 once any frame has been written, otherwise 0; the second is always 0.
     */
    private fun flowControlEvidence(sent: Ref.IntRef, flowControl: Ref.IntRef): UdsWireEvidence =
        UdsWireEvidence(
            if (sent.element > 0) 1 else 0,
            0,
            sent.element,
            flowControl.element
        )

    private suspend fun writeFrame(sent: Ref.IntRef, flowControl: Ref.IntRef, command: String) {
        try {
            writePhysical((command + "\r").toByteArray())
            // Counted only after the write returns, so a failed write is not reported as sent.
            sent.element += 1
        } catch (error: Throwable) {
            // Cancellation is rethrown unchanged so it still propagates; any other failure is
            // wrapped with the counts so far.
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
        // ISO-8859-1 maps every byte to one character, so no reply fails to decode; carriage
        // returns become spaces so a multi-line reply reads as one line.
        transport.read(timeoutMs).toString(Charsets.ISO_8859_1).replace("\r", " ").trim().also {
            throwIfMaskedFailure(if (expectedFlowControl) "UDS_SENDER_FLOW_CONTROL" else command, flowControlEvidence(sent, flowControl))
            // Incremented only after the masked-failure check passes, so a masked reply never
            // counts as received flow control.
            if (expectedFlowControl) flowControl.element += 1
        }
    } catch (throwable: Throwable) {
        // Failures already classified pass through; anything else becomes a flow-control timeout
        // while awaiting flow control, otherwise a channel failure.
        if (throwable !is UdsChannelFailureException) throw UdsChannelFailureException(
            message = throwable.message ?: "UDS frame read failed",
            wireEvidence = flowControlEvidence(sent, flowControl),
            cause = throwable,
            failure = if (expectedFlowControl) UdsTransportFailure.FLOW_CONTROL_TIMEOUT else UdsTransportFailure.CHANNEL
        )
        throw throwable
    }

    private suspend fun awaitCts(
        context: UdsAddressingContext,
        maxWaits: Int,
        timeoutMs: Long,
        command: String,
        flowControl: Ref.IntRef,
        sent: Ref.IntRef
    ): UdsFlowControlFrame {
        // With maxWaits = 2, two WAIT frames each trigger a re-read and a third WAIT throws, so
        // there are at most three reads; with 0 the first WAIT fails.
        var waits = 0
        var response = readRaw(timeoutMs, command, flowControl, sent, true)
        while (true) {
            // A blank read means no flow control arrived within timeoutMs.
            if (response.isBlank()) throw UdsChannelFailureException(
                message = "sender flow-control timeout",
                wireEvidence = flowControlEvidence(sent, flowControl),
                failure = UdsTransportFailure.FLOW_CONTROL_TIMEOUT
            )
            validateUdsWire(response, context).failure?.let {
                throw UdsChannelFailureException(
                    message = "invalid sender flow-control response: $it",
                    wireEvidence = flowControlEvidence(sent, flowControl),
                    failure = it
                )
            }
            val frame = parseUdsFlowControl(response, context)
                ?: throw UdsChannelFailureException(
                    message = "expected sender flow-control frame",
                    wireEvidence = flowControlEvidence(sent, flowControl),
                    failure = UdsTransportFailure.FLOW_CONTROL_TIMEOUT
                )
            when (frame.status) {
                UdsFlowControlStatus.CONTINUE_TO_SEND -> return frame
                UdsFlowControlStatus.OVERFLOW -> throw UdsChannelFailureException(
                    message = "sender flow-control overflow",
                    wireEvidence = flowControlEvidence(sent, flowControl),
                    failure = UdsTransportFailure.FLOW_CONTROL_OVERFLOW
                )
                UdsFlowControlStatus.WAIT -> {
                    if (waits >= maxWaits) throw UdsChannelFailureException(
                        message = "sender flow-control WAIT budget exhausted",
                        wireEvidence = flowControlEvidence(sent, flowControl),
                        failure = UdsTransportFailure.FLOW_CONTROL_WAIT_EXHAUSTED
                    )
                    waits += 1
                    response = readRaw(timeoutMs, command, flowControl, sent, true)
                }
            }
        }
    }

    private suspend fun requestFunctionalSingleFrame(
        command: String,
        timeoutMs: Long,
        addressing: UdsAddressingContext
    ): String {
        var sent = 0
        return runCatching {
            writePhysical((command + "\r").toByteArray())
            // Set only once the write returns, so a write failure reports zero frames sent.
            sent = 1
            transport.read(timeoutMs).toString(Charsets.ISO_8859_1).replace("\r", " ").trim().also {
                throwIfMaskedFailure(command, UdsWireEvidence(sentFrameCount = 1, sentBytes = 1))
            }
        }.getOrElse { error ->
            when (error) {
                is TransportReadFailedException -> throw error
                is UdsChannelFailureException -> throw error
                else -> throw UdsChannelFailureException(
                    message = error.message ?: "functional UDS request transport failure",
                    wireEvidence = UdsWireEvidence(sentFrameCount = sent, sentBytes = sent),
                    cause = error
                )
            }
        }.also {
            // Runs only after a successful read. Functional addressing cannot send flow control to
            // a single responder, so a segmented reply is rejected before address validation.
            if (isIncompleteMultiFrame(it)) throw UdsChannelFailureException(
                "functional segmented response requires responder-specific physical flow control",
                UdsWireEvidence(sentFrameCount = 1, sentBytes = 1),
                failure = UdsTransportFailure.UNSUPPORTED_ADDRESSING
            )
            validateAddressedResponse(it, addressing, UdsWireEvidence(sentFrameCount = 1, sentBytes = 1))
        }
    }
}
