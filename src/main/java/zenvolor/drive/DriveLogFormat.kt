/*
 * Shared helpers for drive log archives: two JSON configurations, the ordered list of zip entry
 * names, mappers from raw exchanges and evidence events to classified outcomes and records, and
 * helpers for file names and CSV fields. The recorder uses the timestamp formatter and the VIN
 * token to name recovered archives, and takes the first entry of the list as the manifest name.
 */
@file:JvmName("DriveLogRecorderKt")

package zenvolor.drive

import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticExchangeClassification
import zenvolor.diagnostic.classifyExchange
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Writes properties that still hold their default values and leaves out properties that are null,
 * and indents the output for whole JSON documents such as the manifest.
 */
internal val DriveLogJson = Json {
    encodeDefaults = true
    explicitNulls = false
    prettyPrint = true
}

/**
 * Same settings without pretty printing, so each encoded object stays on one line, as the
 * newline-delimited entries need.
 */
internal val DriveLogLineJson = Json {
    encodeDefaults = true
    explicitNulls = false
}

/**
 * Order matters: recovery treats first() as the manifest entry name and writes that entry ahead of
 * all the others.
 */
internal val DriveLogZipEntries = listOf(
    "manifest.json", "metadata.json", "samples.csv",
    "samples.ndjson", "raw_live.ndjson", "raw_scans.ndjson", "unavailable_pids.ndjson",
    "sensor_coverage.ndjson", "diagnostic_evidence.ndjson",
    "connection_health.json", "logger_integrity.json", "module_scans.json",
    "diagnostic_events.ndjson", "event_markers.ndjson", "summary.txt"
)

/**
 * Runs the full classification and keeps only its operation outcome.
 */
fun DriveLogRawExchange.classifiedOutcome(): DiagnosticEvidenceOutcome =
    classifiedExchange().operationOutcome

fun DriveLogRawExchange.classifiedExchange(): DiagnosticExchangeClassification =
    classifyExchange(request, success, response, error)

/**
 * Enum fields are stored by name, transportType becomes source, and recordType is always
 * "diagnostic_call".
 */
fun DiagnosticEvidenceEvent.toDriveLogEvidenceRecord() = DriveLogEvidenceRecord(
    recordType = "diagnostic_call",
    callId = callId,
    operationId = operationId,
    timestampMs = timestampMs,
    phase = phase.name,
    source = transportType,
    command = command,
    outcome = outcome.name,
    retryable = retryable,
    timeoutMs = timeoutMs,
    elapsedMs = elapsedMs,
    userMessage = userMessage,
    technicalMessage = technicalMessage,
    layeredScan = layeredScan
)

/**
 * Locale.US keeps the formatted digits the same whatever the device locale is.
 */
private val DriveLogFileTimestampFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US)

/**
 * Converts the epoch milliseconds to local time in zoneId at one-second precision, so the name
 * reflects the configured zone rather than UTC.
 */
internal fun formatTimestamp(epochMs: Long, zoneId: ZoneId): String =
    Instant.ofEpochMilli(epochMs)
        .atZone(zoneId)
        .format(DriveLogFileTimestampFormatter)

/**
 * Keeps the last eight uppercase letters and digits, for example "ab-12 cd34 ef56" becomes
 * "AB12CD34EF56" and then "CD34EF56"; a null VIN or one with no letters or digits gives "NO-VIN".
 */
internal fun vinFileToken(vin: String?): String =
    vin.orEmpty()
        .trim()
        .uppercase(Locale.US)
        .filter(Char::isLetterOrDigit)
        .takeLast(8)
        .ifBlank { "NO-VIN" }

/**
 * Fields with no comma, quote, CR or LF are returned as they are; otherwise the field is wrapped
 * in quotes and inner quotes are doubled, so a"b,c becomes "a""b,c".
 */
internal fun String.csvEscape(): String {
    if (this.none { it == ',' || it == '\"' || it == '\n' || it == '\r' }) {
        return this
    }
    return "\"" + this.replace("\"", "\"\"") + "\""
}

/**
 * Recovery writes this as both scan statuses when the session had fast logging enabled.
 */
const val DriveLogFastLoggingSkippedStatus = "skipped_fast_logging"
const val DriveLogTransportFailureStatus = "incomplete_transport"

/**
 * Recovery looks for this file in each temporary session directory and quarantines any directory
 * that lacks it.
 */
internal const val SessionStateFileName = "session_state.json"
