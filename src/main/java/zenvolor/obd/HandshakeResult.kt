package zenvolor.obd

import com.welrivex.dashobd.layers.ResponderEvidence

/** Outcome of the connect-time handshake. */
sealed class HandshakeResult {

    /**
     * A protocol was established. [protocolCommand] is the protocol selection command,
     * [mode01BasePayload] is the decoded Mode 01 base reply, and [mode01BaseResponse] is
     * the raw response for that reply, kept for later decoding by the consumer.
     */
    data class Established(
        val protocolCommand: String,
        val mode01BasePayload: List<Int>,
        val responderEvidence: List<ResponderEvidence> = emptyList(),
        val mode01BaseResponse: String? = null,
    ) : HandshakeResult()

    /** The handshake failed. [failure] is the operator-facing cause. */
    data class Failed(
        val failure: HandshakeFailure,
        val detail: String,
    ) : HandshakeResult()
}
