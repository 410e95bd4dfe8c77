/*
 * Bundles an optional fingerprint and upload receipt with flags marking either one as unavailable.
 */
package zenvolor.telemetry

data class TelemetryDiagnosticsSnapshot(
    val fingerprint: String?,
    val receipt: LocalUploadReceipt?,
    val identityUnavailable: Boolean = false,
    val receiptUnavailable: Boolean = false,
)
