/*
 * Turns raw adapter text into ISO-TP payloads, each tagged with the CAN header, and optionally the
 * extended address, that sent it. splitFrames tokenizes the text into hex frames with their
 * header. decodeMessages optionally moves the first data byte into the owner, then groups frames
 * by owner and feeds each group in order through its own reassembler. toFrame classifies each
 * frame by the high nibble of its first byte.
 */
package com.welrivex.dashobd.isotp

import com.welrivex.dashobd.format.toHexUpper

object IsoTpDecoder {
    internal data class AttributedMessage(
        val owner: ResponderOwner,
        val payload: ByteArray,
    )

    /**
     * Null unless exactly one message was decoded, so replies from several responders give null.
     */
    fun decode(raw: String): ByteArray? = decodeMessages(raw).singleOrNull()?.payload

    internal fun decodeMessages(
        raw: String,
        extendedAddressing: Boolean = false,
    ): List<AttributedMessage> {
        val cleaned = raw.uppercase()
        // Text containing NO DATA or ERROR anywhere yields nothing, even if other lines hold
        // frames.
        if (cleaned.isBlank() || cleaned.contains("NO DATA") || cleaned.contains("ERROR")) return emptyList()

        val attributedFrames = splitFrames(cleaned)
            .mapNotNull { attributed ->
                if (!extendedAddressing) return@mapNotNull attributed
                // The first data byte becomes the owner's two-digit extended address. Frames with
                // the same header but different targets therefore form separate groups. Frames
                // that are not CAN or have no bytes are dropped.
                val owner = attributed.owner as? ResponderOwner.Can ?: return@mapNotNull null
                val targetAddress = attributed.data.firstOrNull() ?: return@mapNotNull null
                AttributedFrame(
                    owner = ResponderOwner.Can(
                        header = owner.header,
                        extendedAddress = targetAddress.toHexUpper(2),
                    ),
                    data = attributed.data.drop(1),
                )
            }
        if (attributedFrames.isEmpty()) return emptyList()

        // A fresh reassembler per owner keeps interleaved multi-frame replies apart, and groupBy
        // keeps each group's frames in arrival order.
        return attributedFrames
            .groupBy { it.owner }
            .flatMap { (owner, frames) ->
                val reassembler = IsoTpReassembler()
                buildList {
                    for (attributed in frames) {
                        // An unrecognized frame aborts any transfer in progress for this owner and
                        // is skipped.
                        val isoTpFrame = toFrame(attributed.data) ?: run {
                            if (reassembler.isReceiving) reassembler.reset()
                            null
                        } ?: continue
                        // A new first or single frame abandons an unfinished transfer rather than
                        // mixing the two.
                        if (isoTpFrame is IsoTpFrame.FirstFrame && reassembler.isReceiving) {
                            reassembler.reset()
                        }
                        if (isoTpFrame is IsoTpFrame.SingleFrame && reassembler.isReceiving) {
                            reassembler.reset()
                        }
                        // The reassembler gives null until a message completes, and a frame that
                        // makes it throw IllegalStateException is discarded.
                        val payload = try {
                            reassembler.feed(isoTpFrame)
                        } catch (_: IllegalStateException) {
                            null
                        }
                            ?: continue
                        add(AttributedMessage(owner, payload))
                    }
                }
            }
    }

    private data class AttributedFrame(
        val owner: ResponderOwner,
        val data: List<Int>,
    )

    private fun splitFrames(raw: String): List<AttributedFrame> {
        val normalized = raw
            .replace('\r', ' ')
            .replace('\n', ' ')
            .replace(">", " ")
        val tokens = normalized.split(Regex("\\s+")).filter { token ->
            token.isNotBlank() && token.all { it in '0'..'9' || it in 'A'..'F' }
        }

        val frames = mutableListOf<AttributedFrame>()
        var currentOwner: ResponderOwner? = null
        var currentBytes: MutableList<Int>? = null

        fun finishCurrentFrame() {
            val owner = currentOwner
            val bytes = currentBytes
            if (owner != null && bytes != null && bytes.isNotEmpty()) {
                frames.add(AttributedFrame(owner = owner, data = bytes.toList()))
            }
            currentOwner = null
            currentBytes = null
        }

        tokens.forEach { token ->
            val headerLength = compactHeaderLength(token)
            when {
                headerLength != null -> {
                    finishCurrentFrame()
                    // A token such as 7E8064100 splits into header 7E8 and bytes 06 41 00, forming
                    // a frame on its own.
                    val payload = token.drop(headerLength).chunked(2).map { it.toInt(16) }
                    frames.add(
                        AttributedFrame(
                            owner = ResponderOwner.Can(header = token.take(headerLength)),
                            data = payload,
                        ),
                    )
                }
                // A lone 3- or 8-digit token opens a frame, and the two-digit tokens after it
                // become its bytes. Bytes seen before any header are ignored.
                token.length == 3 || token.length == 8 -> {
                    finishCurrentFrame()
                    currentOwner = ResponderOwner.Can(header = token)
                    currentBytes = mutableListOf()
                }
                token.length == 2 -> currentBytes?.add(token.toInt(16))
            }
        }
        /**
         * Flushes the last spaced frame; a header with no bytes after it yields none.
         */
        finishCurrentFrame()

        return frames
    }

    // Header length of a token that carries header and payload bytes without spaces, or null.
    private fun compactHeaderLength(token: String): Int? {
        // The 8-digit header is tried first. The rest must be a whole number of bytes, so a
        // 5-digit token counts as a 3-digit header plus one byte.
        return listOf(8, 3).firstOrNull { headerLength ->
            token.length > headerLength &&
                (token.length - headerLength) % 2 == 0
        }
    }

    sealed interface ResponderOwner {
        data class Can(
            val header: String,
            val extendedAddress: String? = null,
        ) : ResponderOwner
    }

    private fun toFrame(data: List<Int>): IsoTpFrame? {
        val first = data.firstOrNull() ?: return null
        // Types 0, 1 and 2 are single, first and consecutive frames; any other type returns null.
        val type = first shr 4
        return when (type) {
            0x0 -> {
                val declaredLength = first and 0xF
                // The declared length is capped at the bytes present, so 0x07 followed by three
                // bytes gives 3.
                val length = minOf(declaredLength, data.size - 1)
                IsoTpFrame.SingleFrame(
                    length,
                    data.drop(1).map { it.toByte() }.toByteArray()
                )
            }
            0x1 -> {
                val second = data.getOrNull(1) ?: return null
                // The 12-bit total spans the low nibble and the next byte: 10 14 gives 0x014, or
                // 20 bytes.
                val totalLength = ((first and 0xF) shl 8) or second
                IsoTpFrame.FirstFrame(
                    totalLength,
                    data.drop(2).map { it.toByte() }.toByteArray()
                )
            }
            0x2 -> IsoTpFrame.ConsecutiveFrame(
                sequenceNumber = first and 0xF,
                data = data.drop(1).map { it.toByte() }.toByteArray()
            )
            else -> null
        }
    }
}
