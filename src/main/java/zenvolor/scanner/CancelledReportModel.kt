/*
 * Report model for a cancelled scan: kind is fixed to CANCELLED, counts are null, and records and
 * failures are empty, so only generation and cancellation hold data.
 */
package zenvolor.scanner

class CancelledReportModel(
    override val generation: Long,
    override val cancellation: CancelledDispatchState
) : InstalledModuleReportModel {
    override val kind: InstalledModuleReportKind =
        InstalledModuleReportKind.CANCELLED
    override val counts: InstalledModuleExportCounts? = null
    override val records: List<InstalledModuleReportRecord> = emptyList()
    override val failures: List<ModuleReconciliationFailure> = emptyList()
}
