/*
 * Cancelled scan outcome holding generation, dispatch state and report model; kind is fixed to
 * CANCELLED.
 */
package zenvolor.scanner

class CancelledOutcome(
    override val generation: Long,
    override val dispatchState: CancelledDispatchState,
    override val reportModel: InstalledModuleReportModel
) : InstalledModuleScanOutcome.Cancelled {
    override val kind: InstalledModuleScanOutcomeKind =
        InstalledModuleScanOutcomeKind.CANCELLED
}
