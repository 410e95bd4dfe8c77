/*
 * Turns raw text replies from an ELM-style adapter into byte lists for OBD modes 01, 02, 03 and
 * 06. Every entry point starts from responseLines, and a NO DATA or ? line makes it return null or
 * an empty result. Two separate line readers exist. parseWireFrame feeds structuralFrames, which
 * reassembles ISO-TP messages per responder through IsoTpReassembler. parseCanFrames feeds
 * extractPerEcuCanPayloads, which reassembles messages inline per CAN ID for the multi-PID
 * functions, and headerless replies fall back to hexBytes, one flat byte stream searched for a
 * reply marker such as 0x41, 0x42 or 0x46 followed by the PID.
 */
package zenvolor.obd

import com.welrivex.dashobd.isotp.IsoTpFrame
import com.welrivex.dashobd.isotp.IsoTpReassembler
import com.welrivex.dashobd.obd.ObdDtcResponseParser

object ElmFrameParser {
    /**
     * Status lines that parseWireFrame and extractHexBytesFromLine drop; matching is a
     * case-sensitive prefix test against the uppercased line, so any line beginning with OK or ?
     * is skipped as well.
     */
    private val ignoredDataLinePrefixes = listOf(
        "SEARCHING",
        "STOPPED",
        "UNABLE TO CONNECT",
        "BUS INIT",
        "CAN ERROR",
        "ERROR",
        "NO DATA",
        "OK",
        "?"
    )

    /**
     * Prefixes checked by isRouteUnavailable; unlike the list above it adds BUS ERROR and leaves
     * out NO DATA, OK and ?, so a reply of just NO DATA does not make it true.
     */
    private val routeUnavailablePrefixes = listOf(
        "SEARCHING",
        "STOPPED",
        "UNABLE TO CONNECT",
        "BUS INIT",
        "BUS ERROR",
        "CAN ERROR",
        "ERROR"
    )

    /**
     * One responder's bytes after the 41 <pid> pair; sourceAddress is null when the reply carried
     * no header.
     */
    data class Mode01ResponderPayload(
        val sourceAddress: UInt?,
        val payload: List<Int>
    )

    /**
     * One PID value from mode01PayloadsByResponder; identifier is the PID key and sourceAddress
     * the CAN ID, or null for a headerless reply.
     */
    data class Mode01DecodedPayload(
        val sourceAddress: UInt?,
        val identifier: Int,
        val data: List<Int>
    )

    /**
     * A complete message from structuralFrames; the default rawAddressing is the uppercase hex of
     * sourceAddress, e.g. 0x7E8u gives "7E8", but structuralFrames passes the header text as seen
     * on the line instead.
     */
    data class StructuralFrame(
        val sourceAddress: UInt?,
        val payload: List<Int>,
        val rawAddressing: String? = sourceAddress?.toString(16)?.uppercase()
    )

    /**
     * Removes every > prompt character anywhere, splits on CR and LF, trims and drops blanks; e.g.
     * "41 0C 1A F8\r\r>" yields the single line "41 0C 1A F8".
     */
    fun responseLines(raw: String): List<String> =
        raw.replace(">", "")
            .split('\r', '\n')
            .map(String::trim)
            .filter(String::isNotEmpty)

    /**
     * isOk, isNoData and isErrorPrompt need a whole line to equal the keyword, so the keyword
     * following other text on the same line does not count.
     */
    fun isOk(raw: String): Boolean = responseLines(raw).any { it.equals("OK", ignoreCase = true) }

    fun isNoData(raw: String): Boolean = responseLines(raw).any { it.equals("NO DATA", ignoreCase = true) }

    fun isErrorPrompt(raw: String): Boolean = responseLines(raw).any { it == "?" }

    /**
     * Case-insensitive prefix test on each line; a reply holding both data lines and a
     * SEARCHING... line still returns true.
     */
    fun isRouteUnavailable(raw: String): Boolean =
        responseLines(raw).any { line -> routeUnavailablePrefixes.any { line.startsWith(it, ignoreCase = true) } }

    /**
     * Flattens every non-status line into one byte list, ignoring frame boundaries; only compact
     * 7Ex groups lose their header in extractHexBytesFromLine.
     */
    fun hexBytes(raw: String): List<Int> =
        responseLines(raw).flatMap(::extractHexBytesFromLine)

    /**
     * The header check runs over all lines first, so a reply is handled either entirely as
     * headerless or entirely as headered, and in headered mode lines without a header are skipped.
     */
    fun structuralFrames(raw: String): List<StructuralFrame> {
        val frames = responseLines(raw).mapNotNull(::parseWireFrame)
        val hasStructuralHeaders = frames.any { it.sourceAddress != null }
        // Without any header each non-empty line's bytes become one frame unchanged, with no
        // ISO-TP handling.
        if (!hasStructuralHeaders) {
            return frames
                .filter { it.data.isNotEmpty() }
                .map { StructuralFrame(sourceAddress = null, payload = it.data) }
        }

        // ISO-TP reassembly is tracked separately for each responder address and header form
        data class Owner(
            val source: UInt,
            val rawAddressing: String?
        )

        val reassembledFrames = mutableListOf<StructuralFrame>()
        // Insertion-ordered, and reassembledFrames lists messages in the order they completed, not
        // by responder.
        val reassemblers = linkedMapOf<Owner, IsoTpReassembler>()

        for (frame in frames) {
            val source = frame.sourceAddress ?: continue
            val data = frame.data
            if (data.isEmpty()) continue

            /**
             * Keying on rawAddressing too means 7E8 and 000007E8, which parse to the same source,
             * keep separate reassembly state.
             */
            val owner = Owner(source = source, rawAddressing = frame.rawAddressing)
            val reassembler = reassemblers.getOrPut(owner) { IsoTpReassembler() }
            /**
             * The upper nibble of the first byte picks the ISO-TP frame type; values other than 0,
             * 1 and 2 match no branch and leave any partial message in place.
             */
            when ((data.first() ushr 4) and 0x0F) {
                0 -> {
                    // Low nibble is the payload length; e.g. 06 needs at least 7 bytes in the
                    // frame, and a shorter frame clears the responder's state and is dropped.
                    val declaredLength = data.first() and 0x0F
                    if (data.size < declaredLength + 1) {
                        reassembler.reset()
                        continue
                    }
                    // Every byte after the PCI byte is passed, padding included; only length
                    // carries the declared size.
                    val completed = reassembler.feed(
                        IsoTpFrame.SingleFrame(
                            length = declaredLength,
                            data = data.drop(1).map(Int::toByte).toByteArray()
                        )
                    )
                    // A non-null result is taken as a finished message; its bytes come back
                    // signed, so and 0xFF restores 0..255.
                    if (completed != null) {
                        reassembledFrames += StructuralFrame(
                            sourceAddress = source,
                            payload = completed.map { byte -> byte.toInt() and 0xFF },
                            rawAddressing = frame.rawAddressing
                        )
                    }
                }

                1 -> {
                    // Needs both length bytes; a lone PCI byte resets the responder.
                    if (data.size < 2) {
                        reassembler.reset()
                        continue
                    }
                    // 12-bit total from the low nibble and the next byte, e.g. 10 14 gives (0 shl
                    // 8) or 0x14 = 20; the feed result is ignored, so a first frame alone never
                    // emits a message.
                    val totalLength = ((data[0] and 0x0F) shl 8) or data[1]
                    reassembler.feed(
                        IsoTpFrame.FirstFrame(
                            totalLength = totalLength,
                            data = data.drop(2).map(Int::toByte).toByteArray()
                        )
                    )
                }

                2 -> {
                    // Any exception from the reassembler becomes null, so the frame is dropped
                    // without resetting the responder.
                    val completed = runCatching {
                        reassembler.feed(
                            IsoTpFrame.ConsecutiveFrame(
                                sequenceNumber = data.first() and 0x0F,
                                data = data.drop(1).map(Int::toByte).toByteArray()
                            )
                        )
                    }.getOrNull()
                    if (completed != null) {
                        reassembledFrames += StructuralFrame(
                            sourceAddress = source,
                            payload = completed.map { byte -> byte.toInt() and 0xFF },
                            rawAddressing = frame.rawAddressing
                        )
                    }
                }
            }
        }

        return reassembledFrames
    }

    /**
     * Returns the bytes after the first 41 <pid> pair through the end of that message; e.g.
     * payload 41 0C 1A F8 with pid 0x0C gives [0x1A, 0xF8].
     */
    fun mode01Payload(raw: String, pid: Int): List<Int>? {
        // A NO DATA or ? line anywhere rejects the whole reply, even if other lines hold data.
        if (isNoData(raw) || isErrorPrompt(raw)) return null

        val frames = responseLines(raw).mapNotNull(::parseWireFrame)
        val hasStructuralHeaders = frames.any { it.sourceAddress != null }

        // Messages are searched in completion order and the first match wins, so later responders'
        // answers are ignored.
        if (hasStructuralHeaders) {
            for (frame in structuralFrames(raw)) {
                val payload = frame.payload
                val start = payload
                    .windowed(size = 2, step = 1)
                    .indexOfFirst { pair -> pair[0] == 0x41 && pair[1] == pid }
                    .takeIf { it >= 0 }
                    ?.let { payload.drop(it + 2) }
                if (start != null) return start
            }
            return null
        }

        // Headerless path searches the flattened stream, so the pair may span two lines; size >= 2
        // keeps the loop range non-negative.
        val bytes = hexBytes(raw).takeIf { it.size >= 2 } ?: return null
        for (i in 0..bytes.size - 2) {
            if (bytes[i] == 0x41 && bytes[i + 1] == pid) {
                return bytes.subList(i + 2, bytes.size)
            }
        }
        return null
    }

    /**
     * One entry per message containing 41 <pid>; messages without the pair are dropped.
     */
    fun mode01ResponderPayloads(raw: String, pid: Int): List<Mode01ResponderPayload> {
        if (isNoData(raw) || isErrorPrompt(raw)) return emptyList()

        val responses = structuralFrames(raw)
            .mapNotNull { frame ->
                val payload = frame.payload
                val index = payload
                    .windowed(size = 2, step = 1)
                    .indexOfFirst { pair -> pair[0] == 0x41 && pair[1] == pid }
                    .takeIf { it >= 0 }
                    ?: return@mapNotNull null
                frame.sourceAddress to payload.drop(index + 2)
            }
            .map { (sourceAddress, bytes) ->
                Mode01ResponderPayload(
                    sourceAddress = sourceAddress,
                    payload = bytes
                )
            }

        if (responses.isNotEmpty()) return responses

        val hasStructuralHeaders = responseLines(raw).mapNotNull(::parseWireFrame).any { it.sourceAddress != null }
        // When headers were present but no message matched, the empty list stands; the fallback
        // below serves only headerless replies.
        if (hasStructuralHeaders) return emptyList()

        // The fallback yields at most one entry, with no source address.
        val fallbackPayload = mode01Payload(raw, pid) ?: return emptyList()
        return listOf(Mode01ResponderPayload(sourceAddress = null, payload = fallbackPayload))
    }

    /**
     * Finds the triple 42 <pid> <frameNumber> in the flat byte stream and returns everything after
     * it; headers are not split out, so the search runs across line boundaries.
     */
    fun mode02Payload(raw: String, pid: Int, frameNumber: Int = 0): List<Int>? {
        if (isNoData(raw) || isErrorPrompt(raw)) return null
        val bytes = hexBytes(raw).takeIf { it.size >= 3 } ?: return null
        for (i in 0..bytes.size - 3) {
            if (bytes[i] == 0x42 && bytes[i + 1] == pid && bytes[i + 2] == frameNumber) {
                return bytes.subList(i + 3, bytes.size)
            }
        }
        return null
    }

    /**
     * Delegates with the 0x43 reply marker; a null from ObdDtcResponseParser becomes an empty
     * list.
     */
    fun mode03Payload(raw: String): List<Int> = ObdDtcResponseParser.extractDtcPairBytes(raw, 0x43) ?: emptyList()

    /**
     * Same flat search as the headerless path of mode01Payload, keyed on 46 <monitorId>.
     */
    fun mode06Payload(raw: String, monitorId: Int): List<Int>? {
        if (isNoData(raw) || isErrorPrompt(raw)) return null
        val bytes = hexBytes(raw).takeIf { it.size >= 2 } ?: return null
        for (i in 0..bytes.size - 2) {
            if (bytes[i] == 0x46 && bytes[i + 1] == monitorId) {
                return bytes.subList(i + 2, bytes.size)
            }
        }
        return null
    }

    /**
     * One value per PID, using expectedDataLengths to split multi-PID replies; CAN-headed replies
     * go through extractPerEcuCanPayloads, others are parsed as a single flat stream.
     */
    fun mode01Payloads(raw: String, expectedDataLengths: Map<Int, Int>): Map<Int, List<Int>> {
        if (isNoData(raw) || isErrorPrompt(raw)) return emptyMap()

        // CAN-frame stream path: extract PIDs per ECU (using length-aware extraction)
        val perEcu = extractPerEcuCanPayloads(raw)
        if (perEcu.isNotEmpty()) {
            // Add the primary ECU (0x7E8, else the lowest ID) last so its values win on PID collisions
            val primaryCanId = if (perEcu.containsKey(0x7E8)) 0x7E8 else perEcu.keys.minOrNull()
            val result = LinkedHashMap<Int, List<Int>>()
            for ((canId, data) in perEcu) {
                if (primaryCanId != null && canId == primaryCanId) continue
                result.putAll(parseMode01PayloadsFromBytes(data, expectedDataLengths))
            }
            if (primaryCanId != null) {
                result.putAll(parseMode01PayloadsFromBytes(perEcu.getValue(primaryCanId), expectedDataLengths))
            }
            return result
        }

        // Data looks like CAN frames but no per-ECU payload was assembled: return nothing
        // instead of parsing the bytes across frame boundaries.
        val hasCanFrames = parseCanFrames(raw).isNotEmpty()
        if (hasCanFrames) return emptyMap()

        // Non-CAN response: naive byte parsing
        return parseMode01PayloadsFromBytes(hexBytes(raw), expectedDataLengths)
    }

    /**
     * Keeps each responder's values apart, so a PID answered by two CAN IDs appears twice, grouped
     * by CAN ID in map order.
     */
    fun mode01PayloadsByResponder(raw: String, expectedDataLengths: Map<Int, Int>): List<Mode01DecodedPayload> {
        if (isNoData(raw) || isErrorPrompt(raw)) return emptyList()

        val perEcu = extractPerEcuCanPayloads(raw)
        if (perEcu.isNotEmpty()) {
            return perEcu.flatMap { (sourceAddress, data) ->
                parseMode01PayloadsFromBytes(data, expectedDataLengths).map { (identifier, bytes) ->
                    Mode01DecodedPayload(
                        sourceAddress = sourceAddress.toUInt(),
                        identifier = identifier,
                        data = bytes
                    )
                }
            }
        }

        val hasCanFrames = parseCanFrames(raw).isNotEmpty()
        if (hasCanFrames) return emptyList()

        return parseMode01PayloadsFromBytes(hexBytes(raw), expectedDataLengths)
            .map { (identifier, data) ->
                Mode01DecodedPayload(
                    sourceAddress = null,
                    identifier = identifier,
                    data = data
                )
            }
    }

    // Walks "41 <pid> <data...>" groups; any unknown PID or truncated data rejects the whole response
    private fun parseMode01PayloadsFromBytes(bytes: List<Int>, expectedDataLengths: Map<Int, Int>): Map<Int, List<Int>> {
        val result = linkedMapOf<Int, List<Int>>()
        // Parsing starts just after the first 0x41; e.g. 41 0C 1A F8 0D 32 with lengths {0x0C: 2,
        // 0x0D: 1} reads 0C -> [1A, F8], then 0D -> [32].
        var i = bytes.indexOf(0x41)
        if (i < 0) return emptyMap()
        i += 1
        while (i < bytes.size) {
            // A 0x41 where a PID is expected is read as a repeated mode byte and skipped, unless
            // PID 0x41 is itself expected.
            if (bytes[i] == 0x41 && !expectedDataLengths.containsKey(0x41)) {
                i += 1
                continue
            }
            val currentPid = bytes[i]
            // PIDs follow each other with no separator, so without a length for this PID the start
            // of the next one cannot be found.
            val len = expectedDataLengths[currentPid] ?: return emptyMap()
            i += 1
            if (i + len > bytes.size) return emptyMap()
            // subList is a view of the input list; a repeated PID overwrites its value but keeps
            // its first position in the map.
            result[currentPid] = bytes.subList(i, i + len)
            i += len
        }
        return result
    }

    /**
     * Rebuilds each CAN ID's latest complete message from single, first and consecutive frames;
     * the map holds only finished payloads, and a broken sequence removes that ID's entry.
     */
    private fun extractPerEcuCanPayloads(raw: String): Map<Int, List<Int>> {
        val frames = parseCanFrames(raw)
        if (frames.isEmpty()) return emptyMap()

        // A partial multi-frame message; nextSequence starts at 1 and wraps from 15 to 0.
        data class BatchAssembly(
            val expectedLength: Int,
            val payload: MutableList<Int>,
            var nextSequence: Int
        )

        val payloadsByCanId = linkedMapOf<Int, MutableList<Int>>()
        val pendingBatches = linkedMapOf<Int, BatchAssembly>()

        for (frame in frames) {
            val data = frame.data
            if (data.isEmpty()) continue

            val firstByte = data[0]
            when ((firstByte ushr 4) and 0x0F) {
                0 -> {
                    // Single frame — discard any partially assembled batch for this ID
                    pendingBatches.remove(frame.canId)
                    val len = firstByte and 0x0F
                    // A zero length or a frame shorter than its declared length removes the ID's
                    // earlier payload instead of leaving an older value in place.
                    if (len != 0 && data.size >= len + 1) {
                        val frameData = payloadsByCanId.getOrPut(frame.canId) { mutableListOf() }
                        // A later single frame replaces the earlier payload rather than extending
                        // it, and take(len) drops padding bytes.
                        frameData.clear()
                        frameData.addAll(data.drop(1).take(len))
                    } else {
                        payloadsByCanId.remove(frame.canId)
                    }
                }

                1 -> {
                    // First frame — start tracking a batch for this ID
                    if (data.size >= 3) {
                        // E.g. an 8-byte frame 10 14 ... gives batchLen 0x14 = 20 and starts the
                        // batch with the 6 bytes after the two length bytes.
                        val batchLen = ((firstByte and 0x0F) shl 8) or data[1]
                        val batchData = data.drop(2).toMutableList()
                        // A first frame that already holds batchLen bytes is stored as it is,
                        // without trimming.
                        if (batchData.size >= batchLen) {
                            payloadsByCanId[frame.canId] = batchData
                            pendingBatches.remove(frame.canId)
                        } else {
                            pendingBatches[frame.canId] = BatchAssembly(
                                expectedLength = batchLen,
                                payload = batchData,
                                nextSequence = 1
                            )
                            payloadsByCanId.remove(frame.canId)
                        }
                    }
                }

                2 -> {
                    // Consecutive frame — append to pending batch for this ID
                    val batch = pendingBatches[frame.canId]
                    if (batch != null) {
                        val seq = firstByte and 0x0F
                        val expectedSeq = batch.nextSequence
                        if (seq == expectedSeq) {
                            batch.payload.addAll(data.drop(1))
                            // The 4-bit sequence field wraps, so after 15 the next expected value
                            // is 0.
                            batch.nextSequence = (expectedSeq + 1) and 0x0F
                            // The payload is cut to expectedLength, so any bytes past it in
                            // the last frame are dropped.
                            if (batch.payload.size >= batch.expectedLength) {
                                // Batch complete
                                payloadsByCanId[frame.canId] = batch.payload.take(batch.expectedLength).toMutableList()
                                pendingBatches.remove(frame.canId)
                            }
                        } else {
                            // Sequence mismatch — discard this batch
                            pendingBatches.remove(frame.canId)
                            payloadsByCanId.remove(frame.canId)
                        }
                    } else {
                        // No pending batch for this ID — discard
                        payloadsByCanId.remove(frame.canId)
                    }
                }

                else -> {
                    // Unknown frame type — discard all state for this ID
                    pendingBatches.remove(frame.canId)
                    payloadsByCanId.remove(frame.canId)
                }
            }
        }

        // Iteration order follows when each ID's current entry was inserted; an ID removed and
        // re-added moves to the end.
        return payloadsByCanId
    }

    /**
     * One headered line from parseCanFrames: the CAN ID plus its bytes, PCI byte included.
     */
    private data class CanFrame(
        val canId: Int,
        val data: List<Int>
    )

    /**
     * Only lines with a recognizable CAN ID produce frames, so an empty result lets mode01Payloads
     * treat the reply as headerless.
     */
    private fun parseCanFrames(raw: String): List<CanFrame> {
        val frames = mutableListOf<CanFrame>()
        for (line in responseLines(raw)) {
            val normalized = line.trim().uppercase()
            val tokens = normalized.split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (tokens.isEmpty()) continue

            // Try with spaces: first token is a 3-hex-char or 8-hex-char CAN ID
            if (tokens.first().length in setOf(3, 8)) {
                val canId = tokens.first().toIntOrNull(16)
                if (canId != null) {
                    val data = tokens.drop(1).mapNotNull { it.toIntOrNull(16) }
                    if (data.isNotEmpty()) {
                        frames += CanFrame(canId = canId, data = data)
                        continue
                    }
                }
            }

            // Try without spaces: an 8-char 18DA… ID, or odd-length hex whose first 3 chars parse as CAN ID
            val compact = tokens.first().replace(Regex("[^0-9A-F]"), "")
            // 18DA is tested first so an 8-char ID with that prefix is not cut to 3 chars; e.g.
            // 7E803410D20 has odd length 11, giving ID 0x7E8 and data [0x03, 0x41, 0x0D, 0x20].
            // Only the first token is read in this form.
            val canIdLen = when {
                compact.length >= 10 &&
                    compact.startsWith("18DA") && compact.substring(0, 8).toIntOrNull(16) != null -> 8
                compact.length >= 5 && compact.length % 2 == 1 &&
                    compact.substring(0, 3).toIntOrNull(16) != null -> 3
                else -> continue
            }
            val canId = compact.substring(0, canIdLen).toIntOrNull(16) ?: continue
            val remaining = compact.substring(canIdLen)
            val data = buildList {
                var idx = 0
                // A trailing odd nibble is ignored.
                while (idx + 1 < remaining.length) {
                    remaining.substring(idx, idx + 2).toIntOrNull(16)?.let { add(it) }
                    idx += 2
                }
            }
            if (data.isNotEmpty()) {
                frames += CanFrame(canId = canId, data = data)
            }
        }
        return frames
    }

    /**
     * Header form is a first token with 3 or 8 hex chars after stripping non-hex, e.g. 7E8: or
     * 18DAF110, followed by data, or one compact odd-length token of at least 5 chars with a
     * 3-char header; anything else becomes a headerless frame.
     */
    private fun parseWireFrame(line: String): WireFrame? {
        val upper = line.trim().uppercase()
        if (ignoredDataLinePrefixes.any { prefix -> upper.startsWith(prefix) }) return null

        val tokens = upper.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return null

        val firstCompact = tokens.first().replace(Regex("[^0-9A-F]"), "")
        if (firstCompact.length == 3 || firstCompact.length == 8) {
            val sourceAddress = firstCompact.toUIntOrNull(16)
            val data = tokens.drop(1).flatMap(::hexPairs)
            if (sourceAddress != null && data.isNotEmpty()) {
                return WireFrame(
                    sourceAddress = sourceAddress,
                    data = data,
                    rawAddressing = firstCompact
                )
            }
        }

        // E.g. the single token 410C1AF8 has 8 chars but no following data, so it fails the branch
        // above, skips this one for being even, and ends as headerless [0x41, 0x0C, 0x1A, 0xF8].
        if (tokens.size == 1 && firstCompact.length >= 5 && firstCompact.length % 2 == 1) {
            val sourceAddress = firstCompact.take(3).toUIntOrNull(16)
            val data = hexPairs(firstCompact.drop(3))
            if (sourceAddress != null && data.isNotEmpty()) {
                return WireFrame(
                    sourceAddress = sourceAddress,
                    data = data,
                    rawAddressing = firstCompact.take(3)
                )
            }
        }

        // tokens still includes a first token that failed as a header, so its bytes are kept as
        // data.
        val data = tokens.flatMap(::hexPairs)
        return if (data.isEmpty()) null else WireFrame(sourceAddress = null, data = data, rawAddressing = null)
    }

    /**
     * Strips non-hex chars and reads two chars per byte, e.g. 1AF8 -> [0x1A, 0xF8]; a trailing odd
     * char is dropped.
     */
    private fun hexPairs(token: String): List<Int> {
        val compact = token.replace(Regex("[^0-9A-F]"), "")
        if (compact.length < 2) return emptyList()
        return buildList {
            var index = 0
            while (index + 1 < compact.length) {
                compact.substring(index, index + 2).toIntOrNull(16)?.let(::add)
                index += 2
            }
        }
    }

    /**
     * Each token is read on its own; a compact 7Ex group loses its 3-char header, e.g. 7E8410C1AF8
     * -> [0x41, 0x0C, 0x1A, 0xF8].
     */
    private fun extractHexBytesFromLine(line: String): List<Int> {
        val upper = line.trim().uppercase()
        if (ignoredDataLinePrefixes.any { prefix -> upper.startsWith(prefix) }) return emptyList()
        return upper.split(Regex("\\s+"))
            .filter(String::isNotEmpty)
            .map { token -> token.replace(Regex("[^0-9A-F]"), "") }
            .filter(String::isNotEmpty)
            .flatMap { token ->
                val normalizedToken = normalizeCompactCanGroup(token)
                // Cuts an odd trailing nibble before pairing.
                val usableLength = normalizedToken.length - (normalizedToken.length % 2)
                buildList {
                    var index = 0
                    while (index + 1 < usableLength) {
                        normalizedToken.substring(index, index + 2).toIntOrNull(16)?.let(::add)
                        index += 2
                    }
                }
            }
    }

    // Strips a leading 3-char 7Ex header from a compact odd-length group
    private fun normalizeCompactCanGroup(group: String): String {
        // Requires odd length of at least 5, so a plain 3-char token or an even-length data group
        // is returned intact.
        if (group.length < 5 || group.length % 2 != 1) return group
        if (!group.startsWith("7E")) return group
        return group.substring(3)
    }

    /**
     * Line-level result of parseWireFrame; rawAddressing keeps the header text as written, which
     * structuralFrames uses to separate header forms.
     */
    private data class WireFrame(
        val sourceAddress: UInt?,
        val data: List<Int>,
        val rawAddressing: String?
    )

}
