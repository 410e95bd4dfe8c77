/*
 * Checks that a scan outcome, an optional layered-scan transaction and the presentation inputs all
 * belong to one expected generation, then builds an immutable publication state from them. The
 * checks run in a fixed order and the first one that fails becomes the `Rejected` result, so
 * nothing is thrown for bad input. A `Reconciled` outcome must come with a transaction. It yields
 * module tiles, a copied layer report, a scan-log entry and a diagnostic snapshot. Any other
 * outcome must come without a transaction and yields an empty state. Both kinds get a fresh id
 * from the injected factory.
 */
package zenvolor.scanner

import zenvolor.diagnostic.snapshot.toDiagnosticScanLogEntry
import zenvolor.diagnostic.snapshot.toOemDiagnosticSnapshot
import zenvolor.report.ModuleScanReportContext
import zenvolor.ui.modules.LayeredModuleScanTransaction
import zenvolor.ui.modules.diagnosticScanPathUi

/**
 * `publicationIdFactory` is called exactly once per `Built` result and never for a rejection,
 * because every rejection returns before either state branch runs.
 */
class InstalledModulePublicationFactory(
    private val publicationIdFactory: () -> String,
) {
    fun create(
        expectedGeneration: Long,
        outcome: InstalledModuleScanOutcome,
        transaction: LayeredModuleScanTransaction.Result?,
        inputs: InstalledModulePresentationInputs,
    ): InstalledModulePublicationBuildResult {
        // Only positive generations pass. A value of 0 or below is rejected before any other field
        // is read.
        if (expectedGeneration <= 0) {
            return rejected(
                InstalledModulePublicationBuildFailure.InvalidExpectedGeneration(
                    expectedGeneration
                )
            )
        }
        // The session id on the input facts stands in as the inputs' generation. For example,
        // expected 5 with session id 4 gives `InputGenerationMismatch(5, 4)`.
        if (inputs.facts.connectionSessionId != expectedGeneration) {
            return rejected(
                InstalledModulePublicationBuildFailure.InputGenerationMismatch(
                    expectedGeneration, inputs.facts.connectionSessionId
                )
            )
        }
        // This check only runs once the inputs match. If both the inputs and the outcome are
        // stale, only the input mismatch is reported.
        if (outcome.generation != expectedGeneration) {
            return rejected(
                InstalledModulePublicationBuildFailure.OutcomeGenerationMismatch(
                    expectedGeneration, outcome.generation
                )
            )
        }
        // The transaction's presence must match the outcome kind exactly. The two checks below
        // reject each of the two mismatched pairings.
        val reconciledOutcome = outcome is InstalledModuleScanOutcome.Reconciled
        if (reconciledOutcome && transaction == null) {
            return rejected(InstalledModulePublicationBuildFailure.MissingReconciledTransaction)
        }
        if (!reconciledOutcome && transaction != null) {
            return rejected(InstalledModulePublicationBuildFailure.UnexpectedTransactionForNonSuccess)
        }
        val state = if (reconciledOutcome) {
            // The report is rebuilt with fresh collection copies through `immutableSnapshot`, so
            // the module tiles, path, log entry, snapshot and published state all read the same
            // detached copy.
            val report = checkNotNull(transaction).report.immutableSnapshot()
            val publicationId = publicationIdFactory()
            // One tile is made per terminal result, in list order. The provider is taken from the
            // first dispatch evidence whose `dispatchId` equals the result's
            // `supportingDispatchId`, or null if none matches. Operations are looked up by
            // `physicalId`, with an empty list when absent.
            val modules = (outcome as InstalledModuleScanOutcome.Reconciled)
                .reconciliation
                .terminalResults
                .map { result ->
                    result.toModuleUiState(
                        observedAtMs = inputs.observedAtMs,
                        providerId = outcome.reconciliation.physicalDispatchEvidence
                            .firstOrNull { it.dispatchId == result.supportingDispatchId }
                            ?.providerId,
                        readOperations = outcome.reconciliation.tileOperations[result.physicalId]
                            .orEmpty(),
                    )
                }
            val diagnosticScanPathUi = diagnosticScanPathUi(report)
            // The log entry draws on the same report and transaction maps as the snapshot below.
            // It also receives the scan context, raw operation id, operation type and polling DTC
            // codes. The input collections are passed as `toList` copies.
            val scanLogEntry = report.toDiagnosticScanLogEntry(
                facts = inputs.facts,
                routes = transaction.routesById,
                scanId = inputs.scanId,
                scanContext = inputs.scanContext,
                startedAtMs = inputs.startedAtMs,
                observedAtMs = inputs.observedAtMs,
                rawOperationId = inputs.rawOperationId,
                operationType = inputs.operationType,
                vehicleIdentity = inputs.vehicleIdentity,
                providers = transaction.providersByLayerId,
                providerStates = transaction.providerStates,
                transportCapabilities = transaction.transportCapabilities,
                dtcCodes = inputs.pollingDtcCodes.toList(),
                liveFields = inputs.liveFields.toList(),
            )
            val diagnosticSnapshot = report.toOemDiagnosticSnapshot(
                facts = inputs.facts,
                routes = transaction.routesById,
                scanId = inputs.scanId,
                startedAtMs = inputs.startedAtMs,
                observedAtMs = inputs.observedAtMs,
                vehicleIdentity = inputs.vehicleIdentity,
                providers = transaction.providersByLayerId,
                providerStates = transaction.providerStates,
                transportCapabilities = transaction.transportCapabilities,
                liveFields = inputs.liveFields.toList(),
            )
            // `tileOperations` is the reconciliation's own map, passed without a copy. The
            // evidence comes from the transaction and is labelled non-authoritative.
            ImmutableInstalledModulePublicationState(
                publicationId = publicationId,
                generation = expectedGeneration,
                outcome = outcome,
                modules = modules,
                layerReport = report,
                diagnosticPath = diagnosticScanPathUi,
                scanLogEntry = scanLogEntry,
                diagnosticSnapshot = diagnosticSnapshot,
                reportContext = ModuleScanReportContext.fromOutcome(outcome),
                tileOperations = outcome.reconciliation.tileOperations,
                nonAuthoritativeEvidence = transaction.evidence,
            )
        } else {
            // A non-reconciled outcome publishes no scan data: empty modules, tile operations and
            // evidence, with null report fields. Only the report context is derived, and it comes
            // from the outcome alone.
            ImmutableInstalledModulePublicationState(
                publicationId = publicationIdFactory(),
                generation = expectedGeneration,
                outcome = outcome,
                modules = emptyList(),
                layerReport = null,
                diagnosticPath = null,
                scanLogEntry = null,
                diagnosticSnapshot = null,
                reportContext = ModuleScanReportContext.fromOutcome(outcome),
                tileOperations = emptyMap(),
                nonAuthoritativeEvidence = emptyList(),
            )
        }
        // Reached only after every check has passed, whichever branch produced the state.
        return InstalledModulePublicationBuildResult.Built(state)
    }

    private fun rejected(failure: InstalledModulePublicationBuildFailure) =
        InstalledModulePublicationBuildResult.Rejected(failure)
}
