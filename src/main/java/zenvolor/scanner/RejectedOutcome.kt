/*
 * Rejected outcome for one generation, holding its failure list and report model.
 */
package zenvolor.scanner

class RejectedOutcome(
    override val generation: Long,
    override val failures: NonEmptyList<ModuleReconciliationFailure>,
    override val reportModel: InstalledModuleReportModel,
) : InstalledModuleScanOutcome.Rejected {
    override val kind = InstalledModuleScanOutcomeKind.REJECTED
}
