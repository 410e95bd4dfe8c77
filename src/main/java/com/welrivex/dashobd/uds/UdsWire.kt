/*
 * Turns raw adapter text of CAN frames into UDS evidence. splitAttributedFrames breaks the text
 * into owner-and-data frames, and validateUdsWire checks those frames against a
 * UdsAddressingContext. The inspection, flow-control and addressing-based extraction functions run
 * that validation first and only then use IsoTpDecoder's reassembled messages. Responses are found
 * by scanning a payload for the service's positive-response SID or 0x7F and keeping the bytes from
 * that point on. No state is shared, so every call parses the raw string again from scratch.
 */
package com.welrivex.dashobd.uds

import com.welrivex.dashobd.format.toHexUpper
import com.welrivex.dashobd.isotp.IsoTpDecoder

/** Formats bytes as uppercase, space-separated hex. */
internal fun ByteArray.toSpacedHex(): String =
    joinToString(" ") { (it.toInt() and 0xFF).toHexUpper(2) }

/**
 * The payload of the single UDS response for [service], starting at its positive-response SID
 * or at a 0x7F negative-response marker. Returns null when no such response is found.
 */
internal fun extractUdsResponse(
    raw: String,
    service: UdsService,
    expectedResponseAddress: String? = null
): ByteArray? =
    extractAttributedUdsResponse(raw, service, expectedResponseAddress)?.payload

/** Summarises the expected responders and payload sizes in the wire evidence, or its transport failure. */
internal fun inspectUdsWire(
    raw: String,
    addressing: UdsAddressingContext
): UdsWireInspection {
    // Validation runs before any decoding, so a rejected wire never reaches IsoTpDecoder.
    val validation = validateUdsWire(raw, addressing)
    // A flow-control status is only set when every transport frame was flow control, which means
    // no response data arrived. A lone continue-to-send is therefore reported as a timeout.
    val flowControlFailure = validation.flowControl?.let { status -> when (status) {
        UdsFlowControlStatus.OVERFLOW -> UdsTransportFailure.FLOW_CONTROL_OVERFLOW
        UdsFlowControlStatus.WAIT -> UdsTransportFailure.FLOW_CONTROL_WAIT_EXHAUSTED
        UdsFlowControlStatus.CONTINUE_TO_SEND -> UdsTransportFailure.FLOW_CONTROL_TIMEOUT
    } }
    // A validation failure takes precedence over the flow-control failure.
    val failure = validation.failure ?: flowControlFailure
    if (failure != null) return UdsWireInspection(emptyList(), 0, 0, failure)
    // Only the header is filtered here, because validation has already rejected frames whose
    // extended address does not match.
    val messages = IsoTpDecoder.decodeMessages(raw, addressing.mode.extended)
        .filter { (it.owner as? IsoTpDecoder.ResponderOwner.Can)?.header in addressing.expectedResponders }
    return UdsWireInspection(
        messages.map { message ->
            val owner = message.owner as IsoTpDecoder.ResponderOwner.Can
            // Labels carry the extended address when present, for example "7E8/F1"; otherwise the
            // label is just the header.
            owner.extendedAddress?.let { "${owner.header}/$it" } ?: owner.header
        },
        messages.size,
        messages.sumOf { it.payload.size }
    )
}

/** Validates header widths, responders, extended addresses, ISO-TP sequencing and flow control. */
internal fun validateUdsWire(
    raw: String,
    addressing: UdsAddressingContext
): UdsWireValidation {
    val frames = splitAttributedFrames(raw)
    // An empty wire passes with neither a failure nor a flow-control status.
    if (frames.isEmpty()) return UdsWireValidation()
    val width = addressing.mode.headerWidth
    // Every owner must have the mode's header width, so a mix of 3- and 8-digit owners always
    // fails.
    if (frames.any { it.owner.length != width }) {
        return UdsWireValidation(failure = UdsTransportFailure.UNSUPPORTED_ADDRESSING)
    }
    // Two cases share this failure: no frame comes from an expected responder, or only some of
    // them do.
    val expected = frames.filter { it.owner in addressing.expectedResponders }
    if (expected.isEmpty()) return UdsWireValidation(failure = UdsTransportFailure.UNEXPECTED_RESPONDER)
    if (expected.size != frames.size) {
        return UdsWireValidation(failure = UdsTransportFailure.UNEXPECTED_RESPONDER)
    }

    // In extended mode the first data byte is the responder's extended address and is stripped
    // off. Frames left empty after that are dropped from transport.
    val transport = expected.mapNotNull { frame ->
        val data = if (addressing.mode.extended) {
            val address = frame.data.firstOrNull()
                ?: return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
            if (address != addressing.responseExtendedAddress) {
                return UdsWireValidation(failure = UdsTransportFailure.UNEXPECTED_RESPONDER)
            }
            frame.data.drop(1)
        } else frame.data
        if (data.isEmpty()) null else frame.owner to data
    }
    // A high nibble of 3 marks a flow-control PCI byte. In the low nibble, 0 means
    // continue-to-send, 1 means wait, and any other value is treated as overflow.
    val flowControl = transport.mapNotNull { (_, data) ->
        if ((data.first() ushr 4) != 0x3) return@mapNotNull null
        when (data.first() and 0x0F) {
            0 -> UdsFlowControlStatus.CONTINUE_TO_SEND
            1 -> UdsFlowControlStatus.WAIT
            else -> UdsFlowControlStatus.OVERFLOW
        }
    }
    if (flowControl.isNotEmpty()) {
        // Flow-control frames mixed with other traffic are rejected.
        if (transport.size != flowControl.size) {
            return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
        }
        // The worst status wins: overflow beats wait, and wait beats continue-to-send. The result
        // carries no failure.
        val status = when {
            flowControl.contains(UdsFlowControlStatus.OVERFLOW) -> UdsFlowControlStatus.OVERFLOW
            flowControl.contains(UdsFlowControlStatus.WAIT) -> UdsFlowControlStatus.WAIT
            else -> UdsFlowControlStatus.CONTINUE_TO_SEND
        }
        return UdsWireValidation(flowControl = status)
    }
    // groupBy keeps each owner's frames in wire order, which the sequence checks below depend on.
    val framesByOwner = transport.groupBy({ it.first }, { it.second })
    for ((_, ownerFrames) in framesByOwner) {
        // Counts single frames and completed multi-frame messages together.
        var messageCount = 0
        // Consecutive-frame counters start at 1 and wrap modulo 16.
        var expectedSequence = 1
        // Bytes still owed to the open multi-frame message; it can go negative when the last frame
        // is padded.
        var remaining = 0
        var waitingForFlowControl = false
        ownerFrames.forEach { data ->
            val type = data.first() ushr 4
            when (type) {
                0x0 -> {
                    // A single frame's low nibble is its length and must fit in the bytes that
                    // follow. For example, 03 22 F1 90 passes, while 05 22 F1 fails. Each owner
                    // may send at most one message.
                    if (waitingForFlowControl || ++messageCount > 1 ||
                        (data.first() and 0x0F) > data.size - 1
                    ) {
                        return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
                    }
                }
                0x1 -> {
                    // A first frame needs the PCI byte plus the second length byte, and must not
                    // follow another message or an open one.
                    if (waitingForFlowControl || messageCount > 0 || data.size < 2) {
                        return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
                    }
                    // 12-bit length: 10 14 declares 20 bytes.
                    remaining = ((data[0] and 0x0F) shl 8) or data[1]
                    // A length of 7 or less (6 or less with extended addressing) fits in a single
                    // frame, so a first frame declaring it is treated as a sequence error.
                    if (remaining <= if (addressing.mode.extended) 6 else 7) {
                        return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
                    }
                    // An 8-byte first frame carries 6 payload bytes, so 20 bytes declared leaves
                    // 14 owed.
                    remaining -= data.size - 2
                    waitingForFlowControl = remaining > 0
                }
                0x2 -> {
                    // A consecutive frame is only valid while a first frame is still owed bytes.
                    if (!waitingForFlowControl) {
                        return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
                    }
                    if ((data.first() and 0x0F) != expectedSequence) {
                        return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
                    }
                    // The counter wraps from 15 to 0.
                    expectedSequence = (expectedSequence + 1) and 0x0F
                    // Each consecutive frame carries size minus one bytes. Two 8-byte frames cover
                    // 14 owed bytes, and padding in the last one just drives the count below zero.
                    remaining -= data.size - 1
                    waitingForFlowControl = remaining > 0
                    if (!waitingForFlowControl) messageCount += 1
                }
                else -> return UdsWireValidation(failure = UdsTransportFailure.ISOTP_SEQUENCE)
            }
        }
        // An owner whose multi-frame message never completed is reported as a timeout.
        if (waitingForFlowControl) {
            return UdsWireValidation(failure = UdsTransportFailure.FLOW_CONTROL_TIMEOUT)
        }
    }
    return UdsWireValidation()
}

/** Returns the single accepted flow-control frame with its block size and separation time. */
internal fun parseUdsFlowControl(
    raw: String,
    addressing: UdsAddressingContext
): UdsFlowControlFrame? {
    // Requires a pure flow-control wire; validation only sets that status when it reports no
    // failure.
    val validation = validateUdsWire(raw, addressing)
    val flowControl = validation.flowControl ?: return null
    if (validation.failure != null) return null
    // Exactly one frame must be present; several flow-control frames yield null even though they
    // validated.
    val frames = splitAttributedFrames(raw).singleOrNull() ?: return null
    if (frames.owner !in addressing.expectedResponders) return null
    val data = if (addressing.mode.extended) {
        if (frames.data.firstOrNull() != addressing.responseExtendedAddress) return null
        frames.data.drop(1)
    } else frames.data
    // Three bytes are needed: the PCI byte, the block size and the separation time.
    if (data.size < 3 || (data[0] ushr 4) != 0x3) return null
    return UdsFlowControlFrame(
        flowControl,
        data[1],
        data[2]
    )
}

/** Splits adapter output into frames of a 3- or 8-digit hex owner followed by two-digit data bytes; other tokens are ignored. */
internal fun splitAttributedFrames(raw: String): List<AttributedRawFrame> {
    // Uppercasing lets lowercase hex through, and '>' prompts and line breaks become separators.
    val tokens = raw.uppercase()
        .replace('\r', ' ')
        .replace('\n', ' ')
        .replace(">", " ")
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
    val frames = mutableListOf<AttributedRawFrame>()
    // A two-digit token seen before any owner token is ignored.
    var owner: String? = null
    var data = mutableListOf<Int>()
    for (token in tokens) {
        // A 3- or 8-digit hex token starts a new frame and flushes the previous one, but only if
        // that frame collected data.
        if ((token.length == 3 || token.length == 8) && token.all { it.isHexDigit() }) {
            if (owner != null && data.isNotEmpty()) frames.add(AttributedRawFrame(owner, data.toList()))
            owner = token
            data = mutableListOf()
        } else if (token.length == 2 && token.all { it.isHexDigit() } && owner != null) {
            data.add(token.toInt(16))
        }
    }
    // Flushes the last frame; an owner with no data bytes produces nothing.
    if (owner != null && data.isNotEmpty()) frames.add(AttributedRawFrame(owner, data.toList()))
    return frames
}

/**
 * Extracts the response payload together with its responder. More than one matching message
 * yields null rather than choosing one by order.
 */
internal fun extractAttributedUdsResponse(
    raw: String,
    service: UdsService,
    expectedResponseAddress: String? = null
): AttributedUdsResponse? {
    // Normalised so that " 7e8 " matches the header "7E8".
    val expected = expectedResponseAddress?.trim()?.uppercase()
    // With no expected address every decoded message counts, and more than one message gives null.
    val message = IsoTpDecoder.decodeMessages(raw)
        .filter { aligned ->
            expected == null ||
                (aligned.owner as? IsoTpDecoder.ResponderOwner.Can)?.header == expected
        }.singleOrNull() ?: return null
    // Owners that are not CAN headers give no response.
    val owner = (message.owner as? IsoTpDecoder.ResponderOwner.Can)?.header ?: return null
    val bytes = message.payload.map { it.toInt() and 0xFF }
    // Bytes before the first SID or 0x7F are dropped. For example, [00, 62, F1] becomes [62, F1].
    val start = bytes.indexOfFirst { byte ->
        byte == service.positiveResponseSid || byte == 0x7F
    }
    return if (start < 0) null else AttributedUdsResponse(
        ByteArray(bytes.size - start) { index -> bytes[start + index].toByte() },
        owner
    )
}

/**
 * The single response for [addressing]; null when the wire fails validation or does not yield
 * exactly one response.
 */
internal fun extractAttributedUdsResponse(
    raw: String,
    service: UdsService,
    addressing: UdsAddressingContext
): AttributedUdsResponse? =
    extractAttributedUdsResponses(raw, service, addressing).singleOrNull()

/**
 * All responses from the expected responders, sorted by responder; empty when the wire fails
 * validation.
 */
internal fun extractAttributedUdsResponses(
    raw: String,
    service: UdsService,
    addressing: UdsAddressingContext
): List<AttributedUdsResponse> {
    // Any validation failure empties the result, even when some message would have matched.
    if (validateUdsWire(raw, addressing).failure != null) return emptyList()
    return IsoTpDecoder.decodeMessages(raw, addressing.mode.extended)
        .filter { message ->
            val owner = message.owner as? IsoTpDecoder.ResponderOwner.Can
            // In extended mode the context's address byte is formatted as two uppercase hex
            // digits, so 0xF1 becomes "F1" and 0x5 becomes "05", to compare with the decoder's
            // string.
            owner?.header in addressing.expectedResponders &&
                (!addressing.mode.extended ||
                    owner?.extendedAddress == addressing.responseExtendedAddress?.toString(16)
                        ?.uppercase()?.padStart(2, '0'))
        }.mapNotNull { message ->
            val owner = message.owner as IsoTpDecoder.ResponderOwner.Can
            val bytes = message.payload.map { it.toInt() and 0xFF }
            val positive = bytes.indexOfFirst {
                it == service.positiveResponseSid || it == 0x7F
            }
            // Messages holding neither the positive-response SID nor 0x7F drop out. Sorting by
            // responder keeps the result independent of wire order.
            if (positive < 0) null else AttributedUdsResponse(
                ByteArray(bytes.size - positive) { bytes[positive + it].toByte() },
                owner.header
            )
        }.sortedBy { it.responder }
}

/**
 * Only uppercase digits are accepted, so callers uppercase first, as splitAttributedFrames does.
 */
private fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'A'..'F'
