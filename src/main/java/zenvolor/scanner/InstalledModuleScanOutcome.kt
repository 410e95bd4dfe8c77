/*
 * Models one scan's result as exactly one of three variants (reconciled with a reconciliation,
 * rejected with failures, or cancelled with a dispatch state), each exposing a generation, kind
 * and report model.
 */
package zenvolor.scanner

/**
 * Typed consequence of one scanner invocation.
 */
sealed interface InstalledModuleScanOutcome {
    val generation: Long
    val kind: InstalledModuleScanOutcomeKind
    val reportModel: InstalledModuleReportModel

    interface Reconciled : InstalledModuleScanOutcome {
        override val generation: Long
        val reconciliation: InstalledModuleReconciliation
    }

    interface Rejected : InstalledModuleScanOutcome {
        val failures: NonEmptyList<ModuleReconciliationFailure>
    }

    interface Cancelled : InstalledModuleScanOutcome {
        val dispatchState: CancelledDispatchState
    }
}
