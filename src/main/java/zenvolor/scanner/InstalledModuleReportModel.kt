/*
 * Read-only view of one generation's report: its kind, optional cancellation state and counts,
 * per-module records and reconciliation failures.
 */
package zenvolor.scanner

public interface InstalledModuleReportModel {
    public val generation: Long
    public val kind: InstalledModuleReportKind
    public val cancellation: CancelledDispatchState?
    public val counts: InstalledModuleExportCounts?
    public val records: List<InstalledModuleReportRecord>
    public val failures: List<ModuleReconciliationFailure>
}
