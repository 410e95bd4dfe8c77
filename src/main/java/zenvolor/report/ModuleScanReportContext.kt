/*
 * Condenses an installed-module scan outcome into report fields chosen by its report kind: whether
 * the scan ran, a record count, one "address - status" line per record, and a failure reason.
 */
package zenvolor.report

import zenvolor.scanner.InstalledModuleReportKind
import zenvolor.scanner.InstalledModuleScanOutcome

class ModuleScanReportContext private constructor(
val scanWasRun: Boolean,
val moduleCount: Int,
val recordSummaries: List<String>,
val failureReason: String?
) {
companion object {
fun fromOutcome(outcome: InstalledModuleScanOutcome): ModuleScanReportContext =
when (outcome.reportModel.kind) {
InstalledModuleReportKind.SUCCESS -> ModuleScanReportContext(
scanWasRun = true,
moduleCount = outcome.reportModel.records.size,
recordSummaries = outcome.reportModel.records.map { "${it.addressDisplay} - ${it.status}" },
failureReason = null
)

// Failures appear only as class names joined by commas, e.g. "Rejected: A,B"; a class with no
// simple name adds an empty entry.
InstalledModuleReportKind.REJECTED -> ModuleScanReportContext(
scanWasRun = true,
moduleCount = 0,
recordSummaries = emptyList(),
failureReason = "Rejected: ${outcome.reportModel.failures.joinToString(",") { it::class.simpleName ?: "" }}"
)

// A cancelled scan counts as not run, like notRun, but keeps a reason.
InstalledModuleReportKind.CANCELLED -> ModuleScanReportContext(
scanWasRun = false,
moduleCount = 0,
recordSummaries = emptyList(),
failureReason = "Cancelled: ${outcome.reportModel.cancellation}"
)
}
fun notRun(): ModuleScanReportContext = ModuleScanReportContext(
scanWasRun = false,
moduleCount = 0,
recordSummaries = emptyList(),
failureReason = null
)
}
}
