/*
 * Successful report: records copied on construction, counts required, no failures.
 */
package zenvolor.scanner

class SuccessReportModel(
    override val generation: Long,
    records: List<InstalledModuleReportRecord>,
    override val counts: InstalledModuleExportCounts,
) : InstalledModuleReportModel {
    override val kind = InstalledModuleReportKind.SUCCESS
    /**
     * The toList copy means later changes to the caller's list do not show here.
     */
    override val records: List<InstalledModuleReportRecord> = records.toList()
    override val failures = emptyList<ModuleReconciliationFailure>()
    override var cancellation: CancelledDispatchState? = null
        private set
}
