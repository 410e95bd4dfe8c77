/*
 * Rejected report: no records, failures copied into a plain list, and counts and cancellation left
 * null.
 */
package zenvolor.scanner

class RejectedReportModel(
    override val generation: Long,
    failures: NonEmptyList<ModuleReconciliationFailure>,
) : InstalledModuleReportModel {
    override val kind = InstalledModuleReportKind.REJECTED
    override val records = emptyList<InstalledModuleReportRecord>()
    override val failures: List<ModuleReconciliationFailure> = failures.toList()
    /**
     * Nothing in this class assigns it, so it stays null.
     */
    override var cancellation: CancelledDispatchState? = null
        private set
    override var counts: InstalledModuleExportCounts? = null
        private set
}
