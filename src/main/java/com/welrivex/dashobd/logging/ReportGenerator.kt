package com.welrivex.dashobd.logging

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.vehicle.VehicleProfile
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Assembles a [DiagnosticReport] from the components of a completed
 * diagnostic operation and formats it as plain text.
 */
object ReportGenerator {

    /**
     * Build a complete [DiagnosticReport] from operation results.
     *
     * @param operationName    Human-readable operation name.
     * @param operationSuccess Whether the operation succeeded.
     * @param adapterProfile   Current adapter capability profile (may be null).
     * @param vehicleProfile   Matched vehicle profile (may be null).
     * @param vin              Raw VIN if available (may be null).
     * @param dtcsBefore       Snapshot of stored DTCs before the operation.
     * @param dtcsAfter        Snapshot after the operation (may be null if not applicable).
     * @param log              The diagnostic session log.
     * @param appVersion       App version string.
     */
    fun build(
        operationName:     String,
        operationSuccess:  Boolean,
        adapterProfile:    AdapterCapabilityProfile?,
        vehicleProfile:    VehicleProfile?,
        vin:               String?,
        dtcsBefore:        DtcSnapshot?,
        dtcsAfter:         DtcSnapshot?,
        log:               DiagnosticLog,
        appVersion:        String = "unknown",
    ) = DiagnosticReport(
        reportId             = newReportId(),
        generatedAtMs        = Clock.System.now().toEpochMilliseconds(),
        appVersion           = appVersion,
        adapterName          = adapterProfile?.adapterName,
        adapterQualityScore  = adapterProfile?.cloneQualityScore,
        vin                  = vin,
        vehicleProfileName   = vehicleProfile?.displayName,
        dtcsBefore           = dtcsBefore,
        dtcsAfter            = dtcsAfter,
        operationName        = operationName,
        operationSuccess     = operationSuccess,
        rawLogEntryCount     = log.entryCount,
        errorCount           = log.errorCount,
    )

    /** Generates a short report ID (8 hex chars). */
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    fun newReportId(): String = Uuid.random().toString().take(8).uppercase()

    /** Export report as plain text lines. */
    fun formatReport(report: DiagnosticReport): String {
        // Converted in the device's current time zone, so the same report can show different times
        // on differently configured devices.
        val time = Instant.fromEpochMilliseconds(report.generatedAtMs)
            .toLocalDateTime(TimeZone.currentSystemDefault())
        // Each field is zero-padded, for example month 3 becomes 03. Milliseconds are dropped.
        val dateStr = "${time.year}-${time.monthNumber.pad2()}-${time.dayOfMonth.pad2()} ${time.hour.pad2()}:${time.minute.pad2()}:${time.second.pad2()}"

        return buildString {
            appendLine("ZenvoLor Diagnostic Report")
            appendLine("========================")
            // Labels are space-padded so every value starts in the same column; keep that width
            // when adding rows.
            appendLine("Report ID:       ${report.reportId}")
            appendLine("Date:            $dateStr")
            appendLine("Operation:       ${report.operationName}")
            appendLine("Result:          ${if (report.operationSuccess) "SUCCESS" else "FAILURE"}")
            appendLine()
            appendLine("Vehicle:         ${report.vehicleProfileName ?: "(unknown)"}")
            appendLine("VIN:             ${report.vin ?: "(unknown)"}")
            // The score is shown only alongside a name, e.g. "name (Score: 72/100)". A score
            // without a name still prints (unknown).
            appendLine("Adapter:         ${report.adapterName?.let { name -> report.adapterQualityScore?.let { "$name (Score: $it/100)" } ?: name } ?: "(unknown)"}")
            appendLine()
            appendLine("Codes Before:")
            // A null snapshot prints the same as an empty one: (none).
            appendLine("  Confirmed:     ${fmtList(report.dtcsBefore?.confirmedCodes ?: emptyList())}")
            appendLine("  Pending:       ${fmtList(report.dtcsBefore?.pendingCodes ?: emptyList())}")
            appendLine("  Permanent:     ${fmtList(report.dtcsBefore?.permanentCodes ?: emptyList())}")
            appendLine()
            appendLine("Codes After:")
            appendLine("  Confirmed:     ${fmtList(report.dtcsAfter?.confirmedCodes ?: emptyList())}")
            appendLine("  Pending:       ${fmtList(report.dtcsAfter?.pendingCodes ?: emptyList())}")
            appendLine("  Permanent:     ${fmtList(report.dtcsAfter?.permanentCodes ?: emptyList())}")
            appendLine()
            appendLine("Codes Cleared:   ${fmtList(report.codesCleared)}")
            appendLine("New Codes:       ${fmtList(report.newCodesAfter)}")
            appendLine()
            // The log's entry count is labelled as commands here.
            appendLine("Session:         ${report.rawLogEntryCount} commands, ${report.errorCount} errors")
            // append rather than appendLine, so the text has no trailing newline.
            append("========================")
        }
    }

    /**
     * An empty list renders as (none) rather than a blank field.
     */
    private fun fmtList(list: List<String>) = if (list.isEmpty()) "(none)" else list.joinToString(", ")
}

/**
 * Pads to at least two digits: 7 becomes "07", 12 stays "12".
 */
private fun Int.pad2() = this.toString().padStart(2, '0')
