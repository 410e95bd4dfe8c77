/*
 * Records one diagnostic exchange with an OBD adapter and decides what its outcome was.
 * DiagnosticEvidenceEvent holds the metadata for one call. classifyExchange takes the transport
 * result, the request and the response text and reaches an outcome through an ordered chain of
 * checks: route restoration, then a positive answer that matches the request, then terminal route
 * problems, ELM no-data or error prompts, echo-only replies, and finally malformed. The
 * request-free classifyExchangeOutcome skips request matching, so a route problem outranks
 * everything after a blank check. toJsonObject writes an event as a schema-1 record, and the
 * private helpers are stateless parsers built on ElmFrameParser and VinParser.
 */
package zenvolor.diagnostic

import zenvolor.logging.sha256Hex
import com.welrivex.dashobd.obd.VinParser
import zenvolor.obd.ElmFrameParser
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The constructor does not call redactStableId or truncate, so callers must apply them before
 * building the event. Unset fields default to timestamp 0 and transport "unknown".
 */
data class DiagnosticEvidenceEvent(
    val callId: String,
    val phase: DiagnosticEvidencePhase,
    val command: String,
    val outcome: DiagnosticEvidenceOutcome,
    val timestampMs: Long = 0,
    val connectionSessionId: String? = null,
    val driveSessionId: String? = null,
    val operationId: String? = null,
    val transportType: String = "unknown",
    val stableIdHash: String? = null,
    val timeoutMs: Long = 0,
    val elapsedMs: Long = 0,
    val retryable: Boolean = false,
    val userMessage: String? = null,
    val technicalMessage: String? = null,
    val recommendedAction: String? = null,
    val layeredScan: LayeredScanEvidence? = null,
) {
    companion object {
        const val MAX_MESSAGE_LEN = 500

        // Keeps only a short SHA-256 prefix so the raw id is never recorded.
        fun redactStableId(raw: String?): String? {
            // Null or blank ids yield null, so an empty id never becomes a hash.
            if (raw.isNullOrBlank()) return null
            // The string is encoded with Kotlin's default UTF-8 before hashing, and only the first
            // 12 characters of the digest string are kept.
            val hash = raw.toByteArray().sha256Hex()
            return hash.take(12)
        }

        /**
         * Null stays null, and text of up to 500 characters is returned unchanged. A 650-character
         * message comes back as its first 500 characters.
         */
        fun truncate(message: String?): String? {
            if (message == null) return null
            if (message.length <= MAX_MESSAGE_LEN) return message
            return message.take(MAX_MESSAGE_LEN)
        }
    }
}

/**
 * Normalizes a raw exchange result into one closed outcome vocabulary. A failed
 * exchange counts as a timeout when its error text mentions "timeout".
 */
@Suppress("CyclomaticComplexMethod", "ReturnCount")
fun classifyExchangeOutcome(
    success: Boolean,
    response: String?,
    error: String?
): DiagnosticEvidenceOutcome {
    // The timeout test runs before the generic failure test. A failure with error "Read TIMEOUT"
    // gives TIMEOUT, while a failure with a null error gives TRANSPORT_FAILURE.
    if (!success && error?.contains("timeout", ignoreCase = true) == true) {
        return DiagnosticEvidenceOutcome.TIMEOUT
    }
    if (!success) return DiagnosticEvidenceOutcome.TRANSPORT_FAILURE
    // A null response is treated as empty and so classified EMPTY_RESPONSE.
    val text = response.orEmpty()
    return when {
        text.isBlank() -> DiagnosticEvidenceOutcome.EMPTY_RESPONSE
        // Route problems are checked before no-data and error prompts, so a bare "ERROR" line
        // reports ROUTE_UNAVAILABLE rather than REJECTED.
        containsTerminalRouteProblem(text) -> DiagnosticEvidenceOutcome.ROUTE_UNAVAILABLE
        ElmFrameParser.isNoData(text) -> DiagnosticEvidenceOutcome.NO_DATA
        ElmFrameParser.isErrorPrompt(text) -> DiagnosticEvidenceOutcome.REJECTED
        else -> DiagnosticEvidenceOutcome.SUCCESS
    }
}

/** Command-aware classifier for command-specific diagnostic operations. */
fun classifyExchangeOutcome(
    request: String?,
    transportCompleted: Boolean,
    response: String?,
    error: String?
): DiagnosticEvidenceOutcome =
    classifyExchange(request, transportCompleted, response, error).operationOutcome

/**
 * Classifies the transport transaction, then checks whether the response is a valid
 * answer to the request. A completed exchange whose response matches none of the
 * known patterns is reported as malformed.
 */
@Suppress("CyclomaticComplexMethod", "ReturnCount")
fun classifyExchange(
    request: String?,
    transportCompleted: Boolean,
    response: String?,
    error: String?
): DiagnosticExchangeClassification {
    // This applies the same timeout-before-failure rule as the request-free classifier. Both
    // transport-failure results set the other two flags to false.
    if (!transportCompleted && error?.contains("timeout", ignoreCase = true) == true) {
        return DiagnosticExchangeClassification(DiagnosticEvidenceOutcome.TIMEOUT, false, false)
    }
    if (!transportCompleted) {
        return DiagnosticExchangeClassification(
            DiagnosticEvidenceOutcome.TRANSPORT_FAILURE,
            false,
            false
        )
    }
    val text = response.orEmpty()
    // This is computed whatever outcome wins, so the flag can be true alongside SUCCESS. For
    // example, a valid "41 0C" frame next to a "BUS ERROR" line gives SUCCESS with the flag set.
    val routeProblem = containsTerminalRouteProblem(text)
    val operation = when {
        text.isBlank() -> DiagnosticEvidenceOutcome.EMPTY_RESPONSE
        // Request-matched positive answers are checked before route problems and error prompts, so
        // a correct payload wins over other noise lines.
        routeRestorationConfirmed(request, text) -> DiagnosticEvidenceOutcome.SUCCESS
        positivePayloadMatchesRequest(request, text) -> DiagnosticEvidenceOutcome.SUCCESS
        routeProblem -> DiagnosticEvidenceOutcome.ROUTE_UNAVAILABLE
        ElmFrameParser.isNoData(text) -> DiagnosticEvidenceOutcome.NO_DATA
        ElmFrameParser.isErrorPrompt(text) -> DiagnosticEvidenceOutcome.REJECTED
        // An echo-only reply is checked after the ELM prompts and counts as empty, because the
        // adapter only repeated the command.
        isEchoOnly(request, text) -> DiagnosticEvidenceOutcome.EMPTY_RESPONSE
        else -> DiagnosticEvidenceOutcome.MALFORMED_RESPONSE
    }
    return DiagnosticExchangeClassification(operation, true, routeProblem)
}

/**
 * This covers synthetic "route_restored:" requests, whose response text must report
 * promptObserved=true.
 */
private fun routeRestorationConfirmed(request: String?, response: String): Boolean =
    request?.trim()?.startsWith("route_restored:", ignoreCase = true) == true &&
        response.contains("promptObserved=true", ignoreCase = true)

/**
 * Request "01 0C" normalizes to "010C". Response lines "010C" and ">" leave no other frame,
 * because ">" normalizes to null and is dropped, so the reply counts as echo-only. A null request
 * is never echo-only.
 */
private fun isEchoOnly(request: String?, response: String): Boolean {
    val requested = normalizeCommand(request) ?: return false
    val nonEchoHexFrames = ElmFrameParser.responseLines(response)
        .mapNotNull(::normalizeCommand)
        .filter { it.isNotEmpty() && it != requested }
    return nonEchoHexFrames.isEmpty()
}

@Suppress("CyclomaticComplexMethod", "ReturnCount")
private fun positivePayloadMatchesRequest(request: String?, response: String): Boolean {
    val command = normalizeCommand(request) ?: return false
    return when {
        // A mode 01 request needs at least one PID byte after the mode. Positive service ids are
        // the request mode plus 0x40, so 03 maps to 0x43.
        command.startsWith("01") && command.length >= 4 -> mode01Matches(command, response)
        command == "03" -> dtcModeMatches(response, 0x43)
        command == "07" -> dtcModeMatches(response, 0x47)
        command == "0A" -> dtcModeMatches(response, 0x4A)
        command.startsWith("09") -> mode09Matches(command, response)
        // STI is grouped with the AT commands because its identity answer is checked the same way
        // as ATI.
        command.startsWith("AT") || command == "STI" -> elmCommandMatches(command, response)
        else -> false
    }
}

/**
 * " at dp n\r" becomes "ATDPN". Input with no letters or digits gives null.
 */
private fun normalizeCommand(value: String?): String? =
    value?.trim()?.uppercase(Locale.US)?.filter(Char::isLetterOrDigit)?.takeIf { it.isNotBlank() }

private fun mode01Matches(command: String, response: String): Boolean {
    // "010C0D" gives PIDs 0x0C and 0x0D. One PID with a payload is enough to count as a match.
    val pids = command.drop(2).chunked(2).mapNotNull { it.toIntOrNull(16) }
    if (pids.isEmpty()) return false
    return pids.any { pid -> ElmFrameParser.mode01Payload(response, pid) != null }
}

private fun dtcModeMatches(response: String, positiveSid: Int): Boolean {
    val payloads = parsedPayloads(response)
    // Any payload whose first byte is the positive service id counts as a DTC answer.
    return payloads.any { it.firstOrNull() == positiveSid }
}

private fun mode09Matches(command: String, response: String): Boolean {
    // VIN requests need a fully resolved VIN. Other info types need 0x49 followed by the info type
    // byte, so "0904" matches a payload starting 0x49, 0x04.
    if (command == "0902") return VinParser.parseDetailed(response) is VinParser.Result.Resolved
    val infoType = command.drop(2).take(2).toIntOrNull(16) ?: return false
    return parsedPayloads(response).any { it.size >= 2 && it[0] == 0x49 && it[1] == infoType }
}

private fun elmCommandMatches(command: String, response: String): Boolean {
    val lines = ElmFrameParser.responseLines(response)
    return when (command) {
        "ATI", "STI" -> lines.any {
            it.contains("ELM", ignoreCase = true) || it.contains("STN", ignoreCase = true)
        }
        "ATRV" -> lines.any { it.contains("V", ignoreCase = true) }
        "ATDPN" -> lines.any { line ->
            val value = line.trim().uppercase(Locale.US)
            value.length == 1 && value[0] in '0'..'9' ||
                value.length == 2 && value[0] == 'A' && value[1] in '0'..'9'
        }
        else -> ElmFrameParser.isOk(response)
    }
}

private fun parsedPayloads(response: String): List<List<Int>> {
    // Structural frames with non-empty payloads are preferred. Otherwise all hex bytes in the
    // response form one payload.
    val structural = ElmFrameParser.structuralFrames(response).mapNotNull { it.payload.takeIf(List<Int>::isNotEmpty) }
    if (structural.isNotEmpty()) return structural
    val raw = ElmFrameParser.hexBytes(response)
    return if (raw.isEmpty()) emptyList() else listOf(raw)
}

// Several ELM terminal states are valid completions of the transport call but are not
// valid diagnostic evidence.
private fun containsTerminalRouteProblem(raw: String): Boolean =
    ElmFrameParser.responseLines(raw).any { line ->
        val normalized = line.trim().uppercase(Locale.US)
        // Matching is per line after upper-casing. A line starting "BUS INIT" only counts if it
        // also contains ERROR, and plain ERROR must be the whole line.
        normalized.contains("UNABLE TO CONNECT") ||
            normalized.startsWith("BUS ERROR") ||
            normalized.startsWith("BUS INIT") && normalized.contains("ERROR") ||
            normalized.startsWith("STOPPED") ||
            normalized.startsWith("CAN ERROR") ||
            normalized == "ERROR"
    }

/** Encodes the event as a JSON object. */
fun DiagnosticEvidenceEvent.toJsonObject(): JsonObject = buildJsonObject {
    // The version and record type are constants, so readers can tell this record apart from other
    // log records.
    put("schemaVersion", 1)
    put("recordType", "diagnostic_call")
    put("callId", callId)
    put("timestampMs", timestampMs)
    // Instant.toString gives an ISO-8601 UTC string derived from the same millisecond value.
    put("timestampUtc", Instant.ofEpochMilli(timestampMs).toString())
    // Null optional fields are left out rather than written as JSON null.
    connectionSessionId?.let { put("connectionSessionId", it) }
    driveSessionId?.let { put("driveSessionId", it) }
    operationId?.let { put("operationId", it) }
    // Enum constant names are written as they are, so renaming a constant changes the stored
    // records.
    put("phase", phase.name)
    put("command", command)
    put("transportType", transportType)
    stableIdHash?.let { put("stableIdHash", it) }
    put("timeoutMs", timeoutMs)
    put("elapsedMs", elapsedMs)
    put("outcome", outcome.name)
    put("retryable", retryable)
    userMessage?.let { put("userMessage", it) }
    technicalMessage?.let { put("technicalMessage", it) }
    recommendedAction?.let { put("recommendedAction", it) }
    // The layered scan is nested using its own toJsonObject encoding.
    layeredScan?.let { put("layeredScan", it.toJsonObject()) }
}
