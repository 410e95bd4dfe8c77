/*
 * Reads the VIN through up to three 0902 attempts: a plain request, then, only if that reply needs
 * flow control, a retry with programmed flow control, and finally a raw-frame probe.
 * canonicalVinResult maps each reply to a ReadResult. A VIN or Conflict ends the sequence, other
 * outcomes fall through, and exhausting every attempt yields ParseFailure.
 */
package zenvolor.obd

import com.welrivex.dashobd.obd.VinParser

/**
 * Mode 09 PID 02 (VIN) reader.
 *
 * The first request always uses the plain functional request. Only a multi-frame response that
 * needs flow control triggers the FC-header programming sequence.
 */
object Mode09VinReader {
    /**
     * Used when VinParser finds no flow-control header in the first reply.
     */
    private const val DEFAULT_FC_HEADER = "7E0"
    private const val VIN_READ_TIMEOUT_MS = 4_000L
    private const val AT_TIMEOUT_MS = 1_000L

    sealed interface ReadResult {
        data class Vin(val value: String, val sourceEcus: Set<String> = emptySet()) : ReadResult
        data object NoData : ReadResult
        data object Rejected : ReadResult
        data object Conflict : ReadResult
        data object ParseFailure : ReadResult
    }

    /**
     * Collapses every non-VIN outcome, Conflict included, to null.
     */
    fun read(transport: ObdTransport, log: (String) -> Unit = {}): String? =
        (readDetailed(transport, log) as? ReadResult.Vin)?.value

    fun readDetailed(transport: ObdTransport, log: (String) -> Unit = {}): ReadResult {
        val first = transport.transact("0902", VIN_READ_TIMEOUT_MS)
        log("0902: ${first.forLog()}")
        // NoData is tested before the error checks, so a reply matching both counts as NoData.
        // Neither case reaches the retries.
        if (ElmFrameParser.isNoData(first)) return ReadResult.NoData
        if (ElmFrameParser.isErrorPrompt(first) || ElmFrameParser.isRouteUnavailable(first)) {
            return ReadResult.Rejected
        }
        when (val firstResult = canonicalVinResult(first)) {
            is ReadResult.Vin -> return firstResult
            ReadResult.Conflict -> return ReadResult.Conflict
            ReadResult.NoData,
            ReadResult.Rejected,
            ReadResult.ParseFailure,
                -> Unit
        }
        // A failed first parse that needs no flow control returns ParseFailure without changing
        // any adapter settings.
        if (!VinParser.needsFlowControl(first)) return ReadResult.ParseFailure

        val fcHeader = VinParser.flowControlHeaderFor(first) ?: DEFAULT_FC_HEADER
        // The programmed sequence is tried first; it always attempts to restore automatic FC
        // before the fallback probe is considered.
        when (val programmed = programmedFlowControlRead(transport, fcHeader, log)) {
            is ReadResult.Vin -> return programmed
            ReadResult.Conflict -> return ReadResult.Conflict
            ReadResult.NoData,
            ReadResult.Rejected,
            ReadResult.ParseFailure,
                -> Unit
        }

        // Raw CAN/header/FC changes are the last resort. Every probe below is followed by an
        // unconditional restore attempt.
        when (val raw = rawFrameRead(transport, fcHeader, log)) {
            is ReadResult.Vin -> return raw
            ReadResult.Conflict -> return ReadResult.Conflict
            ReadResult.NoData,
            ReadResult.Rejected,
            ReadResult.ParseFailure,
                -> Unit
        }
        return ReadResult.ParseFailure
    }

    private fun programmedFlowControlRead(transport: ObdTransport,
                                          fcHeader: String,
                                          log: (String) -> Unit): ReadResult {
        // The three setup replies are not checked, and the request is sent whatever they return.
        transport.transact("ATFCSH $fcHeader", AT_TIMEOUT_MS)
        transport.transact("ATFCSD 30 00 00", AT_TIMEOUT_MS)
        transport.transact("ATFCSM1", AT_TIMEOUT_MS)
        // The finally block sets flow-control mode 0 even when the request throws. runCatching
        // keeps a failing restore from replacing the request's result or exception.
        val response = try {
            transport.transact("0902", VIN_READ_TIMEOUT_MS)
        } finally {
            runCatching { transport.transact("ATFCSM0", AT_TIMEOUT_MS) }
        }
        log("0902 with programmed FC via $fcHeader: ${response.forLog()}")
        return canonicalVinResult(response)
    }

    private fun rawFrameRead(transport: ObdTransport,
                             fcHeader: String,
                             log: (String) -> Unit): ReadResult {
        transport.transact("ATCAF0", AT_TIMEOUT_MS)
        transport.transact("ATSH $fcHeader", AT_TIMEOUT_MS)
        try {
            var response = transport.transact("0209020000000000", VIN_READ_TIMEOUT_MS)
            // The second frame is sent, and its text appended, only when the first reply still
            // needs flow control. Both parts then reach the parser as one string.
            if (VinParser.needsFlowControl(response)) {
                response += " " + transport.transact("3000000000000000", VIN_READ_TIMEOUT_MS)
            }
            log("raw 0902 via $fcHeader: ${response.forLog()}")
            return canonicalVinResult(response)
        } finally {
            // Turns CAN formatting back on and sets the header to 7DF whatever it was before. Each
            // command runs in its own runCatching, so one failing does not skip the other.
            runCatching { transport.transact("ATCAF1", AT_TIMEOUT_MS) }
            runCatching { transport.transact("ATSH 7DF", AT_TIMEOUT_MS) }
        }
    }

    private fun canonicalVinResult(raw: String): ReadResult {
        val parsed = SaeServiceParser.parse(
            SaeService.MODE_09,
            0x02,
            0,
            raw,
        )
        return when (parsed.semanticOutcome) {
            SaeOutcome.POSITIVE -> {
                // A positive parse yields a VIN only for exactly one record with text. Zero or
                // several records give ParseFailure.
                val record = parsed.payloadRecords.singleOrNull()
                record?.textValue
                    ?.let { ReadResult.Vin(it, record.allSources) }
                    ?: ReadResult.ParseFailure
            }
            // Only a parser rejection that VinParser classifies as Conflict becomes Conflict.
            // Other rejections and outcomes are parse failures.
            SaeOutcome.PARSER_REJECTED ->
                if (VinParser.parseDetailed(raw) is VinParser.Result.Conflict) {
                    ReadResult.Conflict
                } else {
                    ReadResult.ParseFailure
                }
            else -> ReadResult.ParseFailure
        }
    }

    /**
     * Escapes CR and LF so a multi-line reply fits on one log line, then keeps at most 500
     * characters.
     */
    private fun String.forLog(): String =
        replace("\r", "\\r").replace("\n", "\\n").take(500)
}
