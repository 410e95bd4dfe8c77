/*
 * Turns the raw text an ELM-style adapter returns for an SAE diagnostic request into a
 * SaeServiceResult that holds an outcome, decoded payload records and the trimmed reply lines as
 * evidence. parse and parseMode01Batch first screen the text in a fixed order: no data, then a
 * negative response, then malformed wire tokens. They then split it into response segments paired
 * with each responder's hex address. parse hands those segments to a decoder chosen by service,
 * while the VIN request goes straight to VinParser. The object keeps no state; the private helpers
 * for support bitmaps, evidence lines and compact-text normalisation are plain functions of their
 * arguments.
 */
package zenvolor.obd

import com.welrivex.dashobd.obd.DtcParser
import com.welrivex.dashobd.obd.VinParser

object SaeServiceParser {
    /**
     * Carries only the service and outcome; identifier and frame number are null and both lists
     * are empty.
     */
    fun terminal(service: SaeService, outcome: SaeOutcome): SaeServiceResult = SaeServiceResult(service, null, null, outcome, emptyList(), emptyList())

    /**
     * A minimumDataBytes of 0 turns off both the length check and the data truncation for the
     * requested PID. Each entry in sentinelValues is an exact data list that is recorded without a
     * numeric value. monitorDefinition is read only for modes 05 and 06.
     */
    fun parse(service: SaeService, identifier: Int, frameNumber: Int, raw: String, minimumDataBytes: Int = 0, sentinelValues: Set<List<Int>> = emptySet(), monitorDefinition: SaeMonitorDefinition? = null): SaeServiceResult {
        // Evidence is built first so that every early return below carries the adapter lines too.
        val evidence = rawEvidence(raw)
        // The no-data test runs before the wire check, so a no-data reply is reported as
        // unsupported whatever isMalformedWire would make of its text.
        if (ElmFrameParser.isNoData(raw)) {
            return SaeServiceResult(service, identifier, frameNumber, SaeOutcome.UNSUPPORTED_RESPONSE, emptyList(), evidence)
        }
        // A 7F frame echoing this request SID wins over the malformed check and over any positive
        // frames in the same reply.
        if (hasStructuralNegativeResponse(raw, service.requestSid)) {
            return SaeServiceResult(service, identifier, frameNumber, SaeOutcome.ECU_NEGATIVE_RESPONSE, emptyList(), evidence)
        }
        if (isMalformedWire(raw)) {
            return SaeServiceResult(service, identifier, frameNumber, SaeOutcome.MALFORMED_RESPONSE, emptyList(), evidence)
        }
        // The VIN takes its own path: VinParser receives the normalised raw text instead of the
        // segments built below.
        if (service == SaeService.MODE_09 && identifier == 0x02) return parseVin(raw, evidence)

        // Compact replies such as "410C1AF8" are spaced into "41 0C 1A F8" here so that
        // structuralFrames can read them.
        val framed = normalizeCompactHeaderless(raw)
        // Set only by the fallback below when the SID is found past the first byte. It stops the
        // DTC decoder from reading byte 1 as a count after leading bytes were dropped.
        var skippedPrefix = false
        // Each frame whose payload starts with the response SID becomes one segment paired with
        // its source address in hex, or with null when the frame has no address.
        val segments = ElmFrameParser.structuralFrames(framed)
            .flatMap { frame -> responseSegments(frame.payload, service.responseSid).map { frame.sourceAddress?.hexAddress() to it } }
            .ifEmpty {
                // No framed response: scan the raw bytes for the response SID instead.
                val payload = ElmFrameParser.hexBytes(raw)
                // indexOf takes the first byte equal to the SID. For example, [0x00, 0x43, 0x01,
                // 0x33] gives pos 1, the segment [0x43, 0x01, 0x33] with a null source, and
                // skippedPrefix true.
                val pos = payload.indexOf(service.responseSid)
                if (pos > 0) skippedPrefix = true
                if (pos >= 0) listOf(null to payload.drop(pos)) else emptyList()
            }
        if (segments.isEmpty()) return SaeServiceResult(service, identifier, frameNumber, SaeOutcome.PARSER_REJECTED, emptyList(), evidence)

        // This when is an expression, so the branches must cover every SaeService value.
        return when (service) {
            SaeService.MODE_01 -> parsePidSegments(service, identifier, frameNumber, segments, minimumDataBytes, sentinelValues, evidence)
            SaeService.MODE_02 -> parseFreezeSegments(identifier, frameNumber, segments, minimumDataBytes, evidence)
            SaeService.MODE_03, SaeService.MODE_07, SaeService.MODE_0A -> parseDtcSegments(service, identifier, frameNumber, segments, evidence, allowHeaderlessCount = !skippedPrefix)
            SaeService.MODE_05, SaeService.MODE_06 -> parseMonitorSegments(service, identifier, frameNumber, segments, evidence, monitorDefinition)
            SaeService.MODE_09 -> parseVehicleInfo(identifier, segments, evidence)
            SaeService.MODE_04, SaeService.MODE_08 -> parseMutationSegments(service, identifier, frameNumber, segments, evidence)
        }
    }

    /**
     * Several PIDs arrive in one reply. expectedDataLengths tells mode01PayloadsByResponder how
     * many data bytes belong to each PID. The result reports the map's first key, or 0 for an
     * empty map, and always frame 0.
     */
    fun parseMode01Batch(raw: String, expectedDataLengths: Map<Int, Int>): SaeServiceResult {
        val evidence = rawEvidence(raw)
        val firstIdentifier = expectedDataLengths.keys.firstOrNull() ?: 0
        if (ElmFrameParser.isNoData(raw)) {
            return SaeServiceResult(SaeService.MODE_01, firstIdentifier, 0, SaeOutcome.UNSUPPORTED_RESPONSE, emptyList(), evidence)
        }
        if (hasStructuralNegativeResponse(raw, SaeService.MODE_01.requestSid)) {
            return SaeServiceResult(SaeService.MODE_01, firstIdentifier, 0, SaeOutcome.ECU_NEGATIVE_RESPONSE, emptyList(), evidence)
        }
        if (isMalformedWire(raw)) {
            return SaeServiceResult(SaeService.MODE_01, firstIdentifier, 0, SaeOutcome.MALFORMED_RESPONSE, emptyList(), evidence)
        }
        // The engineering value reads the data big-endian: [0x1A, 0xF8] gives 26 * 256 + 248 =
        // 6904. distinct drops records that compare equal, for example the same answer from
        // duplicated frames.
        val records = ElmFrameParser.mode01PayloadsByResponder(raw, expectedDataLengths).map { payload ->
            SaePayloadRecord(
                SaeService.MODE_01, payload.identifier, 0, payload.sourceAddress?.hexAddress(), payload.data,
                engineeringValue = payload.data.fold(0.0) { total, byte -> (total * 256) + byte }
            )
        }.distinct()
        val outcome = if (records.isEmpty()) SaeOutcome.PARSER_REJECTED else SaeOutcome.POSITIVE
        return SaeServiceResult(SaeService.MODE_01, firstIdentifier, 0, outcome, records, evidence)
    }

    fun monitorFamily(compressionIgnition: Boolean): String = if (compressionIgnition) "compression" else "spark"

    /**
     * Each segment is laid out as [SID, PID, data...]. Segments for other PIDs are kept as records
     * too, but only the requested PID is checked for length.
     */
    private fun parsePidSegments(service: SaeService, requestedIdentifier: Int, frameNumber: Int, segments: List<Pair<String?, List<Int>>>, minimumDataBytes: Int, sentinelValues: Set<List<Int>>, evidence: List<String>): SaeServiceResult {
        var lastDataLength: Int? = null
        val records = segments.flatMap { (source, payload) ->
            if (payload.size < 2) return@flatMap emptyList()
            val identifier = payload[1]
            val data = payload.drop(2).let {
                // Only the requested PID is cut to minimumDataBytes. With a minimum of 2, [41, 0C,
                // 1A, F8, 00] yields data [1A, F8], while the recorded length stays 3.
                if (identifier == requestedIdentifier && minimumDataBytes > 0) it.take(minimumDataBytes) else it
            }
            // Holds the untruncated length, and a later matching segment overwrites an earlier
            // one, so only the last responder's length is checked.
            if (identifier == requestedIdentifier) lastDataLength = payload.size - 2
            listOf(SaePayloadRecord(
                service, identifier, frameNumber, source, data,
                engineeringValue = data.takeUnless { it in sentinelValues }?.fold(0.0) { total, byte -> (total * 256) + byte },
                limitation = "sentinel value".takeIf { data in sentinelValues }
            ))
        }.distinct()
        // If the last matching segment is short, the whole result turns malformed and all records
        // are dropped. No matching segment at all leaves the value null and passes this check.
        if (lastDataLength?.let { it < minimumDataBytes } == true) {
            return SaeServiceResult(service, requestedIdentifier, frameNumber, SaeOutcome.MALFORMED_RESPONSE, emptyList(), evidence, rawDataLength = lastDataLength)
        }
        // Only sentinel-valued data counts as a valid empty answer.
        val outcome = if (records.isNotEmpty() && records.all { it.engineeringValue == null }) SaeOutcome.VALID_EMPTY else SaeOutcome.POSITIVE
        // When there are no records at all the outcome is still POSITIVE.
        return SaeServiceResult(service, requestedIdentifier, frameNumber, outcome, records, evidence, rawDataLength = lastDataLength)
    }

    /**
     * Freeze-frame segments are laid out as [SID, PID, frame, data...], and the length check
     * applies only where both PID and frame match the request.
     */
    private fun parseFreezeSegments(requestedIdentifier: Int, requestedFrame: Int, segments: List<Pair<String?, List<Int>>>, minimumDataBytes: Int, evidence: List<String>): SaeServiceResult {
        var lastDataLength: Int? = null
        val records = segments.flatMap { (source, payload) ->
            if (payload.size < 3) return@flatMap emptyList()
            val identifier = payload[1]
            val frame = payload[2]
            val data = payload.drop(3)
            if (identifier == requestedIdentifier && frame == requestedFrame) lastDataLength = data.size
            // A DTC is decoded only for PID 0x02 when its first two data bytes are not both zero;
            // an all-zero pair stays undecoded.
            listOf(SaePayloadRecord(
                SaeService.MODE_02, identifier, frame, source, data, null, null, null, null, null,
                data.takeIf { identifier == 0x02 && it.size >= 2 && (it[0] != 0 || it[1] != 0) }?.let { DtcParser.decodePair(it[0], it[1]) }
            ))
        }.distinct()
        if (lastDataLength?.let { it < minimumDataBytes } == true) {
            return SaeServiceResult(SaeService.MODE_02, requestedIdentifier, requestedFrame, SaeOutcome.MALFORMED_RESPONSE, emptyList(), evidence, rawDataLength = lastDataLength)
        }
        // Always POSITIVE, even when no segment was long enough to yield a record.
        val outcome = SaeOutcome.POSITIVE
        return SaeServiceResult(SaeService.MODE_02, requestedIdentifier, requestedFrame, outcome, records, evidence, rawDataLength = lastDataLength)
    }

    private fun parseDtcSegments(
        service: SaeService,
        identifier: Int,
        frameNumber: Int,
        segments: List<Pair<String?, List<Int>>>,
        evidence: List<String>,
        allowHeaderlessCount: Boolean
    ): SaeServiceResult {
        // Every record from this call shares the same category list.
        val categories = service.dtcCategory()
        val records = buildList {
            segments.forEach { (source, segment) ->
                val raw = when {
                    // A framed segment carries a count in byte 1, and its body must hold count * 2
                    // bytes. For example, [43, 02, 01, 33, 00, 00] needs 4 body bytes and has
                    // them. The returns here are non-local and leave parseDtcSegments itself, so
                    // one bad responder makes the whole result malformed.
                    source != null -> {
                        val count = segment.drop(1).firstOrNull() ?: return SaeServiceResult(
                            service,
                            identifier,
                            frameNumber,
                            SaeOutcome.MALFORMED_RESPONSE,
                            emptyList(),
                            evidence
                        )
                        val body = segment.drop(2)
                        if (body.size < count * 2) {
                            return SaeServiceResult(
                                service,
                                identifier,
                                frameNumber,
                                SaeOutcome.MALFORMED_RESPONSE,
                                emptyList(),
                                evidence
                            )
                        }
                        // Bytes past count * 2 are ignored.
                        body.take(count * 2).chunked(2)
                    }
                    // Without an address, byte 1 is read as a count only when everything after the
                    // counted pairs is zero. For [43, 01, 01, 33, 00, 00], the count 1 puts
                    // dtcStart at 4, the tail [00, 00] is all zero, and the result is one pair
                    // [01, 33]. Otherwise pairs start right after the SID.
                    allowHeaderlessCount -> {
                        val count = segment.drop(1).firstOrNull()
                        val dtcStart = count?.times(2)?.plus(2)
                        val compact = count != null && dtcStart != null && segment.size >= dtcStart &&
                            segment.drop(dtcStart).all { it == 0 }
                        if (compact) segment.drop(2).take(count * 2).chunked(2) else segment.drop(1).chunked(2)
                    }
                    else -> segment.drop(1).chunked(2)
                }
                        .filter { it.size == 2 }
                // The filter above drops an odd trailing byte left by chunked(2), and this line
                // drops zero pairs, so a reply of only padding ends as VALID_EMPTY.
                raw.filterNot { it[0] == 0 && it[1] == 0 }.forEach { pair ->
                    val code = DtcParser.decodePair(pair[0], pair[1])
                    add(SaePayloadRecord(
                        service, null, null, source, pair, dtcCode = code,
                        dtcCategory = categories,
                        manufacturerSpecific = code.getOrNull(1) in setOf('1', '3')
                    ))
                }
            }
        }.distinct()
        return SaeServiceResult(
            service, identifier, frameNumber,
            if (records.isEmpty()) SaeOutcome.VALID_EMPTY else SaeOutcome.POSITIVE,
            records, evidence
        )
    }

    private fun parseMonitorSegments(service: SaeService, requestedIdentifier: Int, frameNumber: Int, segments: List<Pair<String?, List<Int>>>, evidence: List<String>, definition: SaeMonitorDefinition?): SaeServiceResult {
        // An identifier whose remainder mod 0x20 is zero (0x00, 0x20, 0x40 and so on) asks for a
        // support bitmap rather than test results.
        val selector = requestedIdentifier % 0x20
        if (selector == 0) {
            val support = segments.mapNotNull { (source, segment) ->
                val supportedIdentifier = segment.getOrNull(1) ?: return@mapNotNull null
                val bytes = segment.drop(2).take(4)
                // Only segments that echo the requested identifier and carry four bitmap bytes
                // count.
                if (supportedIdentifier == requestedIdentifier && bytes.size == 4) {
                    SaePayloadRecord(service, supportedIdentifier, frameNumber, source, bytes, mid = supportedIdentifier)
                } else null
            }.distinct()
            // The linked set merges bitmaps from all responders and keeps first-seen order.
            val identifiers = support.flatMapTo(linkedSetOf()) { supportedIdentifiers(requestedIdentifier, it.data) }
            val outcome = if (identifiers.isEmpty()) SaeOutcome.VALID_EMPTY else SaeOutcome.POSITIVE
            return SaeServiceResult(service, requestedIdentifier, frameNumber, outcome, support, evidence,
                supportedIdentifiers = identifiers,
                continuationIdentifiers = listOfNotNull((requestedIdentifier + 0x20).takeIf { it in identifiers }))
        }
        val records = segments.mapNotNull { (source, segment) ->
            val test = segment.getOrNull(1) ?: return@mapNotNull null
            val fields = monitorWireFields(service, segment) ?: return@mapNotNull null
            // A test number of 0 with all-zero data is treated as padding and skipped.
            if (test == 0 && fields.rawData.all { it == 0 }) return@mapNotNull null
            val value = definition?.let { decode(it, fields.valueBytes) }
            val minimum = definition?.let { decodeLimit(it, fields.minimumBytes) }
            val maximum = definition?.let { decodeLimit(it, fields.maximumBytes) }
            // passed stays null unless the value and both limits decoded. The inclusive flags
            // choose between >= and >, so a value of 5 against an exclusive minimum of 5 fails.
            val passed = if (value == null || minimum == null || maximum == null) null
                else requireNotNull(definition).run { (if (minimumInclusive) value >= minimum else value > minimum) &&
                    (if (maximumInclusive) value <= maximum else value < maximum) }
            SaePayloadRecord(service, test, frameNumber, source, fields.rawData,
                engineeringValue = value,
                mappedName = definition?.name,
                passed = passed,
                limitation = when {
                    definition == null -> "NOT_YET_MAPPED"
                    minimum == null || maximum == null -> "minimum or maximum limit unavailable"
                    value == null -> "invalid monitor value width or scaling"
                    else -> null
                },
                mid = fields.mid, tid = fields.tid, cid = fields.cid,
                unit = definition?.unit, minimumValue = minimum, maximumValue = maximum,
                minimumInclusive = definition?.minimumInclusive, maximumInclusive = definition?.maximumInclusive)
        }.distinct()
        val outcome = if (records.isEmpty()) SaeOutcome.VALID_EMPTY else SaeOutcome.POSITIVE
        return SaeServiceResult(service, requestedIdentifier, frameNumber, outcome, records, evidence)
    }

    /**
     * rawData always starts at segment index 2, so it excludes the SID and the first field.
     */
    private data class MonitorWireFields(
        val mid: Int?, val tid: Int?, val cid: Int?,
        val valueBytes: List<Int>, val minimumBytes: List<Int>, val maximumBytes: List<Int>,
        val rawData: List<Int>
    )

    private fun monitorWireFields(service: SaeService, segment: List<Int>): MonitorWireFields? = when (service) {
        /**
         * Mode 05 is read as [SID, tid, cid, value, min, max] with one byte each and no mid.
         */
        SaeService.MODE_05 -> if (segment.size >= 6) MonitorWireFields(
            null, segment[1], segment[2], listOf(segment[3]), listOf(segment[4]), listOf(segment[5]), segment.drop(2)
        ) else null
        /**
         * Ten or more bytes select two-byte value and limit fields; seven to nine bytes select
         * one-byte fields. A 9-byte segment therefore uses the one-byte layout and ignores its
         * last two bytes.
         */
        SaeService.MODE_06 -> when {
            segment.size >= 10 -> MonitorWireFields(
                segment[1], segment[2], segment[3], segment.subList(4, 6),
                segment.subList(6, 8), segment.subList(8, 10), segment.drop(2)
            )
            segment.size >= 7 -> MonitorWireFields(
                segment[1], segment[2], segment[3], listOf(segment[4]),
                listOf(segment[5]), listOf(segment[6]), segment.drop(2)
            )
            else -> null
        }
        else -> null
    }

    /**
     * Adds the definition's offset to the scaled value. The abs test rejects infinite and NaN
     * results, since neither compares <= Double.MAX_VALUE.
     */
    private fun decode(definition: SaeMonitorDefinition, bytes: List<Int>): Double? =
        SaeMonitorScaling.decode(bytes, definition.signed, definition.factor)
            ?.let { it + definition.offset }
            ?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }

    /**
     * An empty limit, or one whose bytes are all 0xFF, decodes to null. That leaves passed null
     * and records the "limit unavailable" limitation.
     */
    private fun decodeLimit(definition: SaeMonitorDefinition, bytes: List<Int>): Double? =
        bytes.takeIf { it.isNotEmpty() && it.any { byte -> byte != 0xFF } }?.let { decode(definition, it) }

    /**
     * Vehicle-info segments are laid out as [SID, infoType, data...].
     */
    private fun parseVehicleInfo(requestedIdentifier: Int, segments: List<Pair<String?, List<Int>>>, evidence: List<String>): SaeServiceResult {
        val records = segments.mapNotNull { (source, segment) ->
            val infoType = segment.getOrNull(1) ?: return@mapNotNull null
            SaePayloadRecord(SaeService.MODE_09, infoType, null, source, segment.drop(2))
        }.distinct()
        if (requestedIdentifier == 0) {
            // The support bitmap comes only from the first record's first four data bytes, so
            // bitmaps from other responders are not merged.
            val support = records.firstOrNull()?.data?.take(4).orEmpty().let { supportedIdentifiers(0, it) }
            val outcome = if (records.isEmpty()) SaeOutcome.VALID_EMPTY else SaeOutcome.POSITIVE
            return SaeServiceResult(SaeService.MODE_09, requestedIdentifier, null, outcome, records, evidence, supportedIdentifiers = support,
                continuationIdentifiers = listOfNotNull(0x20.takeIf { it in support }))
        }
        return SaeServiceResult(SaeService.MODE_09, requestedIdentifier, null, if (records.isEmpty()) SaeOutcome.VALID_EMPTY else SaeOutcome.POSITIVE,
            records, evidence)
    }

    /**
     * For mode 08 the identifier comes from byte 1, or falls back to the requested one, and the
     * data skips it. For mode 04 the data keeps byte 1, which then appears as both identifier and
     * data.
     */
    private fun parseMutationSegments(service: SaeService, requestedIdentifier: Int, frameNumber: Int, segments: List<Pair<String?, List<Int>>>, evidence: List<String>): SaeServiceResult {
        val records = segments.map { (source, segment) ->
            val mutationIdentifier = segment.getOrNull(1) ?: requestedIdentifier.takeIf { service == SaeService.MODE_08 }
            SaePayloadRecord(
                service, mutationIdentifier, frameNumber, source,
                segment.drop(if (service == SaeService.MODE_08) 2 else 1)
            )
        }.distinct()
        // parse returns early when there are no segments, so calls from parse always end POSITIVE.
        return SaeServiceResult(service, requestedIdentifier, frameNumber,
            if (segments.isEmpty()) SaeOutcome.PARSER_REJECTED else SaeOutcome.POSITIVE, records, evidence)
    }

    /**
     * A resolved VIN yields one record: its source is the first responder in sorted order, and its
     * data holds the character codes. Conflicting responders are rejected, and an unavailable VIN
     * is called malformed only when the text looks like ISO-TP framing.
     */
    private fun parseVin(raw: String, evidence: List<String>): SaeServiceResult {
        return when (val result = VinParser.parseDetailed(normalizeCompactHeaderless(raw))) {
            is VinParser.Result.Resolved -> {
                val record = SaePayloadRecord(
                    SaeService.MODE_09, 0x02, null,
                    result.responders.sorted().firstOrNull(),
                    result.value.map { it.code },
                    result.value, allSources = result.responders
                )
                SaeServiceResult(SaeService.MODE_09, 0x02, null, SaeOutcome.POSITIVE,
                    listOf(record), evidence, rawDataLength = result.value.length)
            }
            is VinParser.Result.Conflict -> SaeServiceResult(SaeService.MODE_09, 0x02, null,
                SaeOutcome.PARSER_REJECTED, emptyList(), evidence)
            VinParser.Result.Unavailable -> SaeServiceResult(SaeService.MODE_09, 0x02, null,
                if (looksLikeIsoTp(raw)) SaeOutcome.MALFORMED_RESPONSE else SaeOutcome.PARSER_REJECTED,
                emptyList(), evidence)
        }
    }

    /**
     * The whole payload becomes one segment when it starts with the response SID. Any other frame,
     * including a negative response, yields nothing.
     */
    private fun responseSegments(payload: List<Int>, responseSid: Int): List<List<Int>> {
        val first = payload.firstOrNull()
        return if (first != responseSid) emptyList() else listOf(payload)
    }

    /**
     * A negative response needs at least three bytes: 7F, the echoed request SID and a code, as in
     * [7F, 01, 12].
     */
    private fun hasStructuralNegativeResponse(raw: String, requestSid: Int): Boolean =
        ElmFrameParser.structuralFrames(normalizeCompactHeaderless(raw)).any {
            it.payload.size >= 3 && it.payload[0] == 0x7F && it.payload[1] == requestSid
        }

    /**
     * Bits are read most significant first, and bit n maps to base + n + 1. With base 0x20, a
     * value of 0x40 in byte 1 sets bitIndex 1, which gives 0x20 + 8 + 1 + 1 = 0x2A.
     */
    private fun supportedIdentifiers(base: Int, bitmap: List<Int>): Set<Int> = buildSet {
        bitmap.take(4).forEachIndexed { byteIndex, byte ->
            repeat(8) { bitIndex ->
                if (byte and (1 shl (7 - bitIndex)) != 0) add(base + byteIndex * 8 + bitIndex + 1)
            }
        }
    }

    /**
     * Splits on CR and LF, trims each line, and drops blank lines and bare ">" prompts.
     */
    private fun rawEvidence(raw: String): List<String> =
        raw.split('\r', '\n').map { it.trim() }.filter { it.isNotBlank() && it != ">" }

    /** Flags wire lines that are neither known status text nor well-formed hex frame data. */
    private fun isMalformedWire(raw: String): Boolean {
        val allowed = setOf("", "DATA", "SEARCHING", "STOPPED", "ERROR", "UNABLE", "", "CONNECT")
        // The check works on whitespace-separated tokens rather than whole lines, with prompts
        // turned into spaces.
        val lines = raw.replace(">", " ").split(Regex("\\s+")).filter(String::isNotBlank)
        // Empty text is never called malformed.
        if (lines.isEmpty()) return false
        return lines.any { line ->
            val normalized = line.trimEnd(*charArrayOf()).uppercase()
            if (normalized in allowed) return@any false
            if (line.endsWith(':')) return@any normalized.toIntOrNull() == null
            // Any non-hex character flags a token. For an all-hex token, the length clauses reject
            // only a single character: "7E8", "7E81" and "7E8A1" all pass, while "A" fails.
            normalized.any { it !in '0'..'9' && it !in 'A'..'F' } ||
                normalized.length != 3 && normalized.length % 2 != 0 &&
                (normalized.length < 5 || normalized.drop(3).length % 2 != 0 ||
                    normalized.take(3).toUIntOrNull(16) == null)
        }
    }

    /**
     * Returns the text unchanged unless, once trimmed and stripped of a trailing prompt, it holds
     * only hex digits and whitespace.
     */
    private fun normalizeCompactHeaderless(raw: String): String {
        val compact = raw.trim().removeSuffix(">").trim()
        if (
            compact.contains(Regex("")) ||
            compact.any { !it.isWhitespace() && !it.isDigit() && it.uppercaseChar() !in 'A'..'F' }
        ) return raw
        val encoded = compact.filterNot(Char::isWhitespace)
        // The joined text must be at least 4 even-length characters and open with a listed
        // response SID. "410C1AF8>" becomes "41 0C 1A F8", while "7E8" is returned as raw.
        return if (encoded.length < 4 || encoded.length % 2 != 0 || encoded.take(2).uppercase() !in setOf(
                "41", "42", "43", "45", "46", "47", "49", "",
            )
        ) raw
        else encoded.chunked(2).joinToString(" ")
    }

    private fun looksLikeIsoTp(raw: String): Boolean = raw.split(*charArrayOf()).any { line ->
        val bytes = line.trim().split(Regex(""))
        // A line qualifies when its first token has a 3- or 8-character header width and the
        // second token starts with 1 or 2, the ISO-TP first-frame and consecutive-frame markers.
        bytes.size >= 2 && bytes[0].length in setOf(3, 8) && bytes[1].uppercase().take(1) in setOf("1", "2")
    }
}
