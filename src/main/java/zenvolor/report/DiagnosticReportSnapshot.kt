/*
 * Holds one diagnostic report as a serializable record: free-text issue details plus string maps
 * of app, device, runtime, connection, adapter, vehicle and live data, and lists of codes, PIDs
 * and errors.
 */
package zenvolor.report

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * When no value is given, or a decoded input lacks the field, createdAtUtc is set to the current
 * instant as an ISO-8601 UTC string, and schemaVersion is set to 3.
 */
@Serializable
data class DiagnosticReportSnapshot(
    val schemaVersion: Int = 3,
    val reportId: String,
    val createdAtUtc: String = Instant.now().toString(),
    val issueType: String,
    val userDescription: String,
    val includesDiagnosticData: Boolean,
    val connectionSessionId: String? = null,
    val driveSessionId: String? = null,
    val operationId: String? = null,
    val app: Map<String, String>,
    val device: Map<String, String>,
    val runtime: Map<String, String>,
    val connection: Map<String, String> = emptyMap(),
    val adapter: Map<String, String> = emptyMap(),
    val vehicle: Map<String, String> = emptyMap(),
    val activeDtcs: List<String> = emptyList(),
    val liveValues: Map<String, String> = emptyMap(),
    val configuredPids: List<String> = emptyList(),
    val recentErrors: List<String> = emptyList()
)
