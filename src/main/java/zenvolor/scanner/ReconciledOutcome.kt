/*
 * Reconciled outcome for one generation, pairing its reconciliation with the report model.
 */
package zenvolor.scanner

class ReconciledOutcome(
    override val generation: Long,
    override val reconciliation: InstalledModuleReconciliation,
    override val reportModel: InstalledModuleReportModel,
) : InstalledModuleScanOutcome.Reconciled {
    override val kind = InstalledModuleScanOutcomeKind.RECONCILED
}
