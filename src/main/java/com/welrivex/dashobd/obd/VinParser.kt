package com.welrivex.dashobd.obd

import com.welrivex.dashobd.isotp.IsoTpFrame
import com.welrivex.dashobd.isotp.IsoTpReassembler
import java.util.Locale

/**
 * Pure, stateless parser for the Mode 09 / PID 02 VIN response.
 *
 * Handles classic ELM block output and newer single-line responses, plus
 * multi-frame ISO-TP where the response is too large for one CAN message.
 * The input may contain spaced frame lines or concatenated hex bytes.
 */
object VinParser {
    private const val SINGLE_FRAME = 0
    private const val FIRST_FRAME = 1
    private const val CONSECUTIVE_FRAME = 2

    private val INVALID_VIN_CHARS = setOf('I', 'O', 'Q')

    /**
     * @param response the raw multi-line ELM text after the Mode 09 PID 02 request.
     * @return a VIN (17 uppercase alphanumerics excluding I/O/Q), and null otherwise.
     */
    fun parse(response: String): String? {
        val result = parseDetailed(response)
        // Conflict and Unavailable both map to null.
        return (result as? Result.Resolved)?.value
    }

    /** Result of a detailed parse. Preserves responder and conflict context. */
    sealed interface Result {
        /**
         * @param value Normalized VIN, from exactly one distinct ISO-TP value or
         * from the line-based fallback parser.
         */
        data class Resolved(
            val value: String,
            /** CAN headers observed among VIN-capable ISO-TP responses. */
            val responders: Set<String>,
        ) : Result

        /** Multiple independent VIN responders disagreed. */
        data class Conflict(
            val responders: Set<String>,
            val candidateCount: Int,
        ) : Result

        /** The transcript contained no recognizable valid Mode 09 PID 02 value. */
        data object Unavailable : Result
    }

    /** Parses without collapsing valid and conflicting VIN-capable responses. */
    fun parseDetailed(response: String): Result {
        val isoTpFrames = isoTpFrames(response)
        if (isoTpFrames.isNotEmpty()) {
            val isoTpVins = isoTpFrames
                .groupBy { it.canId }
                .mapNotNull { (canId, frames) ->
                    assemblePayload(frames)?.let { payload ->
                        // Only payloads that start with 49 02 and decode to a
                        // valid VIN count as candidates.
                        if (payload.size >= 2 && payload[0] == 0x49 && payload[1] == 0x02) {
                            bytesToVin(payload)?.trim()?.uppercase(Locale.ROOT)
                                ?.takeIf { isValid(it) }
                                ?.let { canId to it }
                        } else null
                    }
                }
            if (isoTpVins.isNotEmpty()) {
                // Several responders reporting the same VIN resolve to that VIN; only differing
                // values produce a conflict.
                val distinct = isoTpVins.map { it.second }.toSet()
                return if (distinct.size > 1) {
                    // Frames are grouped by CAN ID, so there is at most one candidate per
                    // responder.
                    Result.Conflict(
                        responders = isoTpVins.map { it.first }.toSet(),
                        candidateCount = isoTpVins.size,
                    )
                } else {
                    Result.Resolved(
                        value = distinct.single(),
                        responders = isoTpVins.map { it.first }.toSet(),
                    )
                }
            }
            // No ISO-TP responder yielded a VIN; fall back to the line-based parser.
        }

        val vin = legacyParse(response)?.trim()?.uppercase(Locale.ROOT)
        return vin?.let { Result.Resolved(value = it, responders = emptySet()) }
            ?: Result.Unavailable
    }

    /**
     * True when the adapter reports STOPPED or when an ISO-TP first frame lacks
     * any consecutive frames from the same responder.
     */
    fun needsFlowControl(response: String): Boolean {
        if (response.contains("STOPPED", ignoreCase = true)) return true
        return isoTpFrames(response)
            .groupBy { it.canId }
            .values
            .any { frames -> frames.any { it.pciType == FIRST_FRAME } && frames.none { it.pciType == CONSECUTIVE_FRAME } }
    }

    /**
     * Returns the flow-control CAN header for the first ISO-TP first frame seen on
     * a response ID in 0x7E8..0x7EF: the matching request ID, eight lower.
     */
    fun flowControlHeaderFor(response: String): String? {
        val complete = isoTpFrames(response).firstOrNull { it.pciType == FIRST_FRAME }?.canId
        val canId = complete?.toIntOrNull(16) ?: return null
        if (canId !in 0x7E8..0x7EF) return null
        // Only the first first frame is considered, e.g. 7E8 maps to 7E0; if it lies outside the
        // range, null is returned even when a later one is in range.
        return (canId - 8).toString(16).uppercase(Locale.ROOT).padStart(3, '0')
    }

    fun isValid(vin: String): Boolean =
        vin.length == 17 && vin.all { it.isLetterOrDigit() && it.uppercaseChar() !in INVALID_VIN_CHARS }

    private fun legacyParse(response: String): String? {
        val lines = response
            .split('\n', '\r')
            .map(String::trim)
            .filter { it.isNotEmpty() && it != ">" }

        // Lines prefixed with `N:` may each carry `49 02 <index> <data>`. Accept
        // them only if every such line decodes, the indices start at one, are
        // unique and contiguous, and the joined data is a valid VIN.
        val indexedLines = lines.count { it.matches(Regex("""^[0-9]+\s*:\s*.*$""")) }
        val indexed = lines.mapNotNull { line ->
            val match = Regex("""^([0-9]+)\s*:\s*(.*)$""").matchEntire(line) ?: return@mapNotNull null
            val bytes = match.groupValues[2].split(Regex("""\s+"""))
                .filter { it.matches(Regex("""[0-9a-fA-F]{2}""")) }
                .map { it.toInt(16) }
            // The search skips any leading bytes, such as a length byte, before 49 02.
            val start = bytes.windowed(2).indexOfFirst { it[0] == 0x49 && it[1] == 0x02 }
            // At least one data byte must follow the index byte.
            if (start < 0 || bytes.size <= start + 3) return@mapNotNull null
            // The byte after 49 02 is the message index; the rest is VIN data.
            val messageIndex = bytes[start + 2]
            IndexedVinPayload(messageIndex, bytes.drop(start + 3))
        }
        // If any indexed line fails to decode, the flat byte parse below is used instead.
        if (indexed.isNotEmpty() && indexed.size == indexedLines) {
            val indexes = indexed.map { it.index }
            // Indices must run 1..n with no gaps or repeats; otherwise the response is rejected
            // outright rather than retried flat.
            if (indexes.minOrNull() != 1 || indexes.distinct().size != indexes.size ||
                indexes.sorted() != (indexes.minOrNull()!!..indexes.maxOrNull()!!).toList()
            ) return null
            val ordered = indexed.sortedBy { it.index }.flatMap { it.bytes }
            // ASCII fields are often zero-padded. Allow NULs only at the end.
            val terminator = ordered.indexOf(0)
            if (terminator >= 0 && ordered.drop(terminator).any { it != 0 }) return null
            val text = (if (terminator >= 0) ordered.take(terminator) else ordered)
                .also { bytes -> if (bytes.any { it !in 0x20..0x7E }) return null }
                .map { it.toChar() }
                .joinToString("")
                .trim()
            return text.takeIf(::isValid)
        }
        val bytes = mutableListOf<Int>()
        for (line in lines) {
            // Some adapters prefix multi-message responses with message index markers (e.g. "0:").
            val payload = line.replace(Regex("""^[0-9]+\s*:\s*"""), "").trim()
            payload.split(Regex("""\s+""")).forEach { bytes += it.takeIf { b -> b.matches(Regex("""[0-9a-fA-F]{2}""")) }?.toInt(16) ?: return@forEach }
        }
        // Accept a leading 49 that lacks the 02 PID byte by inserting it.
        val vinBytes = when {
            bytes.size >= 2 && bytes[0] == 0x49 && bytes[1] == 0x02 -> bytes
            // For example, 49 01 57 ... becomes 49 02 01 57 ..., and the 01 is then dropped as the
            // count.
            bytes.isNotEmpty() && bytes[0] == 0x49 -> listOf(0x49, 0x02) + bytes.drop(1)
            else -> return null
        }
        return bytesToVin(vinBytes)?.takeIf(::isValid)
    }

    private data class IsoTpTextFrame(val canId: String, val data: List<Int>) {
        /**
         * An empty frame yields -1, which matches no PCI type.
         */
        val pciType: Int get() = (data.firstOrNull() ?: -1) shr 4
    }

    private data class IndexedVinPayload(val index: Int, val bytes: List<Int>)

    /**
     * Parses header-prefixed frames, either spaced (`7E8 10 14 ...`) or
     * concatenated (`7E81014...`), into CAN frames.
     */
    private fun isoTpFrames(raw: String): List<IsoTpTextFrame> {
        /**
         * The prompt is removed so it cannot merge into an adjacent token.
         */
        val tokens = raw.replace('\r', ' ').replace('\n', ' ').replace(">", " ")
            .split(Regex("""\s+""")).filter(String::isNotBlank)
        val result = mutableListOf<IsoTpTextFrame>()
        var pendingCanId: String? = null
        val pendingData = mutableListOf<Int>()

        fun finalizePending() {
            pendingCanId?.let { result += IsoTpTextFrame(it, pendingData.toList()); pendingData.clear(); pendingCanId = null }
        }

        tokens.forEach { token ->
            val upper = token.uppercase(Locale.ROOT)
            // Non-hex tokens such as "SEARCHING..." or "NO DATA" are skipped and do not end the
            // pending frame.
            if (upper.any { it !in ('0'..'9') && it !in ('A'..'F') }) return@forEach
            when {
                // A token longer than three characters with an even remainder is a header fused to
                // its data, e.g. "7E81014" gives ID 7E8 and bytes 10 14.
                upper.length > 3 && (upper.length - 3) % 2 == 0 -> {
                    finalizePending()
                    val id = upper.take(3)
                    val data = upper.drop(3).chunked(2).map { it.toInt(16) }
                    result += IsoTpTextFrame(id, data)
                }
                upper.length == 3 -> { finalizePending(); pendingCanId = upper }
                // Two-character bytes count only after a header, so headerless lines such as "49
                // 02 01 ..." produce no frames and fall through to the line-based parser.
                upper.length == 2 && pendingCanId != null -> pendingData += upper.toInt(16)
            }
        }
        finalizePending()
        return result
    }

    private fun assemblePayload(frames: List<IsoTpTextFrame>): List<Int>? {
        val reassembler = IsoTpReassembler()
        frames.forEach { frame ->
            val pci = frame.data.firstOrNull() ?: return null
            when (pci shr 4) {
                SINGLE_FRAME -> {
                    val length = pci and 0x0F
                    // The single frame must carry at least the declared number of bytes after the
                    // PCI byte; it completes the payload at once, so later frames in the group are
                    // ignored.
                    if (reassembler.isReceiving || frame.data.size < length + 1) return null
                    val payload = reassembler.feed(IsoTpFrame.SingleFrame(length, frame.data.drop(1).map { it.toByte() }.toByteArray()))
                    return payload?.map { it.toInt() and 0xFF }
                }
                FIRST_FRAME -> {
                    val second = frame.data.getOrNull(1) ?: return null
                    // The length is 12 bits across the low nibble and the next byte, e.g. 10 14
                    // gives 0x014 = 20, which is 49 02 01 plus 17 characters.
                    val length = ((pci and 0x0F) shl 8) or second
                    val payload = frame.data.drop(2)
                    // A declared length that already fits in this frame is not a valid first
                    // frame.
                    if (reassembler.isReceiving || length <= payload.size) return null
                    reassembler.feed(IsoTpFrame.FirstFrame(length, payload.map { it.toByte() }.toByteArray()))
                }
                CONSECUTIVE_FRAME -> {
                    if (!reassembler.isReceiving) return null
                    try {
                        val complete = reassembler.feed(IsoTpFrame.ConsecutiveFrame(pci and 0x0F, frame.data.drop(1).map { it.toByte() }.toByteArray()))
                        if (complete != null) return complete.map { it.toInt() and 0xFF }
                    } catch (_: IllegalStateException) {
                        return null
                    }
                }
                else -> return null // flow-control and unknown PCI types are not part of a payload
            }
        }
        // Frames ran out before the declared length was reached.
        return null
    }

    private fun bytesToVin(payload: List<Int>): String? {
        // Strip optional 49 02 and an optional single message count, then validate and decode ASCII
        val withoutHeader = if (payload.size >= 2 && payload[0] == 0x49 && payload[1] == 0x02) payload.drop(2) else payload
        // One leading byte at or below 0x20 is taken as the message count, e.g. 01, and dropped.
        val stripped = if (withoutHeader.isNotEmpty() && withoutHeader[0] <= 0x20) withoutHeader.drop(1) else withoutHeader
        val terminator = stripped.indexOf(0)
        // NUL padding is accepted only as a trailing run; a NUL followed by data rejects the
        // value.
        if (terminator >= 0 && stripped.drop(terminator).any { it != 0 }) return null
        val ascii = if (terminator >= 0) stripped.take(terminator) else stripped
        if (ascii.any { it !in 0x20..0x7E }) return null
        return ascii.map { it.toChar() }.joinToString("").trim()
    }
}
