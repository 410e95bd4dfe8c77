/*
 * Holds one serializable drive-log evidence entry: what ran, when, its outcome, timing and decoded
 * values, plus optional scan evidence.
 */
package zenvolor.drive

import zenvolor.diagnostic.LayeredScanEvidence
import zenvolor.diagnostic.snapshot.DiagnosticScanLogEntry
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * When not passed, timestampUtc is derived as ISO-8601 UTC text from timestampMs, including on
 * decode if the field is missing. A copy() that changes only timestampMs keeps the old
 * timestampUtc, so pass both.
 */
@Serializable
data class DriveLogEvidenceRecord(
    val schemaVersion: Int = 1,
    val recordType: String,
    val callId: String? = null,
    val sessionId: String? = null,
    val sequence: Long = 0L,
    val timestampMs: Long,
    val timestampUtc: String = Instant.ofEpochMilli(timestampMs).toString(),
    val phase: String,
    val source: String,
    val command: String? = null,
    val moduleAddress: String? = null,
    val outcome: String,
    val retryable: Boolean = false,
    val timeoutMs: Long? = null,
    val elapsedMs: Long? = null,
    val responseBytes: Int? = null,
    val decoded: Map<String, String> = emptyMap(),
    val userMessage: String? = null,
    val technicalMessage: String? = null,
    val layeredScan: LayeredScanEvidence? = null,
    val operationId: String? = null,
    val scanLogEntry: DiagnosticScanLogEntry? = null
)
