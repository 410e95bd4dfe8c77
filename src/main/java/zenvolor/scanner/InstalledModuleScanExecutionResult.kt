/*
 * Lists the four ways execute can end. Published and NotPublished both carry the outcome and
 * differ in whether the store accepted it. BuildRejected means the publication factory refused the
 * outcome. NotAdmitted means no outcome was produced at all.
 */
package zenvolor.scanner

public sealed interface InstalledModuleScanExecutionResult {
    public data class Published(
        val outcome: InstalledModuleScanOutcome,
        val state: InstalledModulePublicationState,
    ) : InstalledModuleScanExecutionResult

    public data class NotPublished(
        val outcome: InstalledModuleScanOutcome,
        val failure: InstalledModulePublishFailure,
    ) : InstalledModuleScanExecutionResult

    public data class BuildRejected(
        val outcome: InstalledModuleScanOutcome,
        val failure: InstalledModulePublicationBuildFailure,
    ) : InstalledModuleScanExecutionResult

    /**
     * Returned only for cancellation or a generation mismatch found before any ledger is created.
     */
    public data class NotAdmitted(
        val failure: InstalledModulePreAdmissionFailure,
    ) : InstalledModuleScanExecutionResult
}
