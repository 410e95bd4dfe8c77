/*
 * Turns the raw text of an adapter's reply to a trouble-code request into flat two-byte code pairs
 * and decoded code strings. decodeDetailed uppercases the text and rejects blank or error-marked
 * replies. It then tries to rebuild CAN frames, with or without headers, into payloads by joining
 * first and consecutive frames per header. If no CAN frame is recognised, it falls back to
 * line-based legacy parsing. The pair bytes go to DtcParser.decodePayload, and decode and
 * extractDtcPairBytes return those results or null.
 */
package com.welrivex.dashobd.obd

import java.util.Locale

object ObdDtcResponseParser {

    /**
     * A reply containing any of these substrings anywhere is treated as having no positive
     * response, so "?" or "ERROR" on one line discards otherwise valid frames too.
     */
    private val NO_DATA_MARKERS = listOf(
        "NO DATA",
        "UNABLE TO CONNECT",
        "BUS ERROR",
        "CAN ERROR",
        "ERROR",
        "?"
    )

    /**
     * Null covers both NoPositiveResponse and Malformed; callers that must tell them apart use
     * decodeDetailed.
     */
    fun decode(raw: String, positiveResponseSid: Int): List<String>? {
        return (decodeDetailed(raw, positiveResponseSid) as? Outcome.Decoded)?.codes
    }

    fun decodeDetailed(raw: String, positiveResponseSid: Int): Outcome {
        return when (val extraction = extractDtcPairBytesDetailed(raw, positiveResponseSid)) {
            PairExtraction.NoPositiveResponse -> Outcome.NoPositiveResponse
            PairExtraction.Malformed -> Outcome.Malformed
            is PairExtraction.Pairs -> {
                // distinct keeps the first occurrence, so a code reported by two ECUs appears once
                // in codes, while pairBytes still holds both copies.
                val codes = DtcParser.decodePayload(extraction.value).distinct()
                Outcome.Decoded(codes = codes, pairBytes = extraction.value)
            }
        }
    }

    fun extractDtcPairBytes(raw: String, positiveResponseSid: Int): List<Int>? =
        (decodeDetailed(raw, positiveResponseSid) as? Outcome.Decoded)?.pairBytes

    private fun extractDtcPairBytesDetailed(raw: String, positiveResponseSid: Int): PairExtraction {
        val cleaned = raw.uppercase(Locale.ROOT)
        if (cleaned.isBlank()) return PairExtraction.NoPositiveResponse
        if (NO_DATA_MARKERS.any { marker -> cleaned.contains(marker) }) return PairExtraction.NoPositiveResponse

        val canResult = decodeCanPayloads(cleaned)
        // Once any CAN frame is recognised the legacy parser is never tried, even if no payload
        // contains the SID.
        if (canResult.sawCanFrames) {
            if (canResult.malformed) return PairExtraction.Malformed
            val payloads = canResult.payloads.mapNotNull { payloadBytes ->
                val sidIndex = payloadBytes.indexOf(positiveResponseSid)
                if (sidIndex < 0) null else payloadBytes.drop(sidIndex + 1)
            }
            if (payloads.isEmpty()) return PairExtraction.NoPositiveResponse
            // Each payload starts with a DTC count followed by two bytes per code.
            val values = payloads.fold<List<Int>, MutableList<Int>>(mutableListOf()) { acc, payloadBytes ->
                val count = payloadBytes.firstOrNull() ?: return PairExtraction.Malformed
                val pairBytes = payloadBytes.drop(1)
                val byteCount = count * 2
                // A count of 2 needs four pair bytes; for [02,01,33,02,44,00] this gives
                // [01,33,02,44], and trailing padding is ignored.
                if (pairBytes.size < byteCount) return PairExtraction.Malformed
                acc.addAll(pairBytes.take(byteCount))
                acc
            }

            return PairExtraction.Pairs(values)
        }

        val legacyPayloads = decodeLegacyPayloads(cleaned, positiveResponseSid)
        if (legacyPayloads.isEmpty()) return PairExtraction.NoPositiveResponse
        return PairExtraction.Pairs(legacyPayloads.flatten())
    }

    private fun decodeCanPayloads(raw: String): CanDecodeResult {
        val frames = parseCanFrames(raw)
        if (frames.isEmpty()) return CanDecodeResult(sawCanFrames = false)

        val payloads = mutableListOf<List<Int>>()
        val assemblies = mutableMapOf<String, Assembly>()
        // A single frame that declares more bytes than it carries marks the whole result malformed
        // instead of only being skipped.
        var sawOverflowSingleFrame = false
        for (frame in frames) {
            val bytes = frame.data
            val pci = bytes.firstOrNull() ?: continue
            // High nibble of the PCI byte: 0 = single, 1 = first, 2 = consecutive frame.
            when (pci ushr 4 and 0x0F) {
                0x0 -> {
                    val length = pci and 0x0F
                    val payload = bytes.drop(1)
                    if (payload.size < length) {
                        sawOverflowSingleFrame = true
                        continue
                    }
                    payloads += payload.take(length)
                }
                0x1 -> {
                    val second = bytes.getOrNull(1) ?: continue
                    // The length has 12 bits, taking its high part from the PCI low nibble; PCI
                    // 0x10 with second byte 0x14 expects 20 payload bytes.
                    val length = ((pci and 0x0F) shl 8) or second
                    val assembly = Assembly(
                        expectedLength = length,
                        bytes = bytes.drop(2).toMutableList(),
                        nextSequence = 1
                    )
                    // A new first frame from the same header replaces any unfinished assembly for
                    // that header.
                    assemblies[frame.id] = assembly
                    if (assembly.bytes.size >= length) {
                        payloads += assembly.bytes.take(length)
                        assemblies.remove(frame.id)
                    }
                }
                0x2 -> {
                    val assembly = assemblies[frame.id] ?: continue
                    val sequence = pci and 0x0F
                    // An out-of-order consecutive frame drops its assembly, so that reply
                    // contributes nothing and is not counted as malformed.
                    if (sequence != assembly.nextSequence) {
                        assemblies.remove(frame.id)
                        continue
                    }
                    assembly.bytes += bytes.drop(1)
                    // The sequence wraps from 15 to 0, matching the 4-bit counter in the PCI.
                    assembly.nextSequence = (assembly.nextSequence + 1) and 0x0F
                    if (assembly.bytes.size >= assembly.expectedLength) {
                        payloads += assembly.bytes.take(assembly.expectedLength)
                        assemblies.remove(frame.id)
                    }
                }
            }
        }
        return CanDecodeResult(
            payloads = payloads,
            sawCanFrames = true,
            malformed = assemblies.isNotEmpty() || sawOverflowSingleFrame
        )
    }

    private fun parseCanFrames(raw: String): List<CanFrame> {
        // Line breaks and the prompt become spaces, and only hex tokens or "N:" index tokens
        // survive the filter.
        val tokens = raw.replace('\r', ' ')
            .replace('\n', ' ')
            .replace(">", " ")
            .split(Regex("\\s+"))
            .flatMap { token ->
                // With spaces off, "0:430401330244" is the index token followed by its data bytes.
                if (token.length > 2 && token.length % 2 == 0 && indexedLineNumber(token.take(2)) != null &&
                    token.drop(2).all(::isHexDigit)
                ) listOf(token.take(2)) + token.drop(2).chunked(2) else listOf(token)
            }
            .filter { it.isNotBlank() && (it.all(::isHexDigit) || indexedLineNumber(it) != null) }

        val frames = mutableListOf<CanFrame>()
        // currentId is the header of the frame being collected; indexedId is the length line's
        // text, which is reused as the id for each later indexed line.
        var currentId: String? = null
        var currentData = mutableListOf<Int>()
        var indexedId: String? = null

        fun flush() {
            if (currentId != null && currentData.isNotEmpty()) {
                frames += CanFrame(currentId!!, currentData.toList())
            }
            currentId = null
            currentData = mutableListOf()
        }

        for (token in tokens) {
            val index = indexedLineNumber(token)
            if (index != null) {
                // With headers off, a multi-frame reply is a 3-digit length line followed by
                // indexed lines; they are rebuilt as a first frame and consecutive frames.
                val lengthId = currentId
                val lineId = indexedId
                if (lineId != null) {
                    flush()
                    currentId = lineId
                    currentData = mutableListOf(0x20 or index)
                } else if (index == 0 && lengthId != null && lengthId.length == 3 && currentData.isEmpty()) {
                    val length = lengthId.toInt(16)
                    indexedId = lengthId
                    currentData = mutableListOf(0x10 or (length shr 8), length and 0xFF)
                }
                continue
            }

            // A long token holding header and data without spaces becomes a frame at once,
            // bypassing the collector.
            val compactHeaderLength = compactCanHeaderLength(token)
            if (compactHeaderLength != null) {
                flush()
                indexedId = null
                frames += CanFrame(
                    id = token.take(compactHeaderLength),
                    data = token.drop(compactHeaderLength).chunked(2).map { it.toInt(16) }
                )
                continue
            }

            // Only 8-character ids starting 18DA or 18DB count as 29-bit headers, while any
            // 3-character hex token counts as an 11-bit one.
            val isCanHeader = token.length == 3 || is29BitCanId(token)
            if (isCanHeader) {
                flush()
                indexedId = null
                currentId = token
                continue
            }

            // Data bytes seen before any header are dropped.
            if (token.length == 2 && currentId != null) {
                currentData += token.toInt(16)
            }
        }
        // The last frame is emitted here; frames with no data bytes never are.
        flush()
        return frames
    }

    private fun compactCanHeaderLength(token: String): Int? {
        // Any odd-length token longer than 3 is split after 3 characters, so this test comes
        // before the 29-bit one.
        if (token.length > 3 && (token.length - 3) % 2 == 0) return 3
        if (token.length > 8 && (token.length - 8) % 2 == 0 && is29BitCanId(token.take(8))) return 8
        return null
    }

    /**
     * Maps "0:" through "F:" to 0..15; the caller ORs this into 0x20 to fake a consecutive-frame
     * PCI.
     */
    private fun indexedLineNumber(token: String): Int? =
        if (token.length == 2 && token[1] == ':' && isHexDigit(token[0])) token.take(1).toInt(16) else null

    private fun is29BitCanId(token: String): Boolean =
        token.length == 8 && (token.startsWith("18DA") || token.startsWith("18DB"))

    private fun decodeLegacyPayloads(raw: String, positiveResponseSid: Int): List<List<Int>> {
        val payloads = raw.replace(">", " ")
            .split('\r', '\n')
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val bytes = line.split(Regex("\\s+"))
                    .filter { it.all(::isHexDigit) && it.length % 2 == 0 }
                    .flatMap { token -> token.chunked(2).map { it.toInt(16) } }
                // Each line holding the SID yields its own payload, and lines without it are
                // skipped.
                val sidIndex = bytes.indexOf(positiveResponseSid)
                if (sidIndex < 0) null else decodeUnframedPayload(bytes.drop(sidIndex + 1))
            }
        if (payloads.isNotEmpty()) return payloads

        // When no single line carries the SID, the text is read as one byte stream and only the
        // bytes after its first SID are kept.
        val bytes = raw.split(Regex("\\s+"))
            .filter { it.all(::isHexDigit) && it.length % 2 == 0 }
            .flatMap { token -> token.chunked(2).map { it.toInt(16) } }
        val sidIndex = bytes.indexOf(positiveResponseSid)
        return if (sidIndex < 0) emptyList() else listOf(decodeUnframedPayload(bytes.drop(sidIndex + 1)))
    }

    private fun decodeUnframedPayload(bytes: List<Int>): List<Int> {
        val count = bytes.firstOrNull()
        // The counted form is used only for an odd length whose count fits: [02,01,33,02,44] gives
        // [01,33,02,44]; anything else keeps any leading byte and is handled as padding.
        if (bytes.size % 2 == 1 && count != null && count * 2 <= bytes.size - 1) {
            return bytes.drop(1).take(count * 2)
        }
        return stripLegacyPadding(bytes)
    }

    private fun stripLegacyPadding(bytes: List<Int>): List<Int> {
        // An odd trailing byte is cut first, then whole 00 00 pairs from the end: [01,33,00,00,00]
        // goes to [01,33,00,00] and then to [01,33].
        var end = bytes.size - (bytes.size % 2)
        while (end >= 2 && bytes[end - 2] == 0 && bytes[end - 1] == 0) {
            end -= 2
        }
        return bytes.take(end)
    }

    /**
     * Only uppercase letters match, which is why the input is uppercased at entry.
     */
    private fun isHexDigit(c: Char): Boolean =
        c in '0'..'9' || c in 'A'..'F'

    private data class CanFrame(
        val id: String,
        val data: List<Int>
    )

    /**
     * bytes grows with each consecutive frame, and nextSequence holds the PCI low nibble expected
     * next.
     */
    private data class Assembly(
        val expectedLength: Int,
        val bytes: MutableList<Int>,
        var nextSequence: Int
    )

    /**
     * The defaults describe the case where no CAN frames were seen at all.
     */
    private data class CanDecodeResult(
        val payloads: List<List<Int>> = emptyList(),
        val sawCanFrames: Boolean,
        val malformed: Boolean = false
    )

    sealed interface Outcome {
        data object NoPositiveResponse : Outcome
        data object Malformed : Outcome
        data class Decoded(
            val codes: List<String>,
            internal val pairBytes: List<Int>
        ) : Outcome
    }

    private sealed interface PairExtraction {
        data object NoPositiveResponse : PairExtraction
        data object Malformed : PairExtraction
        data class Pairs(val value: List<Int>) : PairExtraction
    }
}
