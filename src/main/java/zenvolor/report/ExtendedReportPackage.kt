/*
 * Pairs a base issue report with its module scan context.
 */
package zenvolor.report

data class ExtendedReportPackage(
    val base: ReportIssuePackage,
    val moduleScanContext: ModuleScanReportContext,
)
