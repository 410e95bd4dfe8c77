/*
 * Serializable diagnostic event record: schema version defaults to 1, and detail and session id
 * may be null.
 */
package zenvolor.report

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticEventRecord(
    val schemaVersion: Int = 1,
    val timestampMs: Long,
    val timestampUtc: String,
    val category: String,
    val message: String,
    val detail: String? = null,
    val connectionSessionId: String? = null,
)
