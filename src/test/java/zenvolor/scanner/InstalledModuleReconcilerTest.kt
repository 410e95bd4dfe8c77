/*
 * Builds raw installed-module scan snapshots by hand. It passes each one, with an admitted
 * generation and a dispatch admission ledger, to InstalledModuleReconciler.reconcile. Two things
 * decide which outcome type comes back: whether the ledger is closed or cancelled, and whether
 * every observation's physicalGeneration equals the admitted generation. Each test casts the
 * outcome to the type it expects, then reads terminal results, export counts, openable operations,
 * address strings, failures or cancellation state from it.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionLedger
import com.welrivex.dashobd.layers.RawInstalledModuleScanSnapshot
import com.welrivex.dashobd.layers.RawManifestedModuleOperation
import com.welrivex.dashobd.layers.RawModuleAddress
import com.welrivex.dashobd.layers.RawModuleDiscoveryObservation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The reconciler's three outcomes for one admitted generation: reconciled, rejected, cancelled. */
class InstalledModuleReconcilerTest {
    /**
     * The response address is the request value plus 8, printed as three uppercase hex digits: 7E0
     * gives 7E8 and 7E1 gives 7E9. Only INSTALLED modules get the single read-only uds.read_dtc
     * operation.
     */
    private fun discovery(id: String, generation: Long, request: String, presence: String, source: String) =
        RawModuleDiscoveryObservation(
            observationId = id,
            physicalGeneration = generation,
            source = source,
            rawAddress = RawModuleAddress("ISO_15765_PHYSICAL_11_BIT", request, "%03X".format(request.toInt(16) + 8)),
            reportedModuleKey = "module-$request",
            aliasAssertions = emptyList(),
            presence = presence,
            // A module reported absent may manifest no operation.
            manifestedOperations = if (presence == "INSTALLED") listOf(RawManifestedModuleOperation("uds.read_dtc", "READ_ONLY")) else emptyList(),
        )

    /**
     * Only the discovery list is filled; the snapshot's four other lists are empty.
     */
    private fun snapshot(generation: Long, vararg discoveries: RawModuleDiscoveryObservation) =
        RawInstalledModuleScanSnapshot(generation, discoveries.toList(), emptyList(), emptyList(), emptyList(), emptyList())

    @Test
    fun closedLedgerReconcilesOneResultPerModuleWithCountsAndTileOperations() {
        val outcome = InstalledModuleReconciler.reconcile(
            admittedGeneration = 3,
            snapshot = snapshot(
                3,
                discovery("obs-1", 3, "7E0", "INSTALLED", "LIVE_DIRECT_SCAN"),
                discovery("obs-2", 3, "7E1", "NOT_INSTALLED", "LIVE_GATEWAY"),
            ),
            ledger = PhysicalDispatchAdmissionLedger(3).close(),
        )

        // The cast fails the test on any other outcome and smart-casts outcome for the lines
        // below.
        outcome as InstalledModuleScanOutcome.Reconciled
        val results = outcome.reconciliation.terminalResults
        // Results keep discovery order. The module reported INSTALLED ends UNAVAILABLE, and the
        // one reported NOT_INSTALLED stays NOT_INSTALLED.
        assertEquals(listOf(ModuleTerminalStatus.UNAVAILABLE, ModuleTerminalStatus.NOT_INSTALLED), results.map { it.status })
        // Installed with a read-only operation but no terminal evidence: no terminal operation ran.
        assertEquals(ModuleTerminalReasonCode.NO_TERMINAL_OPERATION, results[0].reason?.code)
        // Counts follow terminal statuses, not reported presence. Installed is therefore 0, even
        // though one module reported INSTALLED.
        assertEquals(InstalledModuleExportCounts(installed = 0, absent = 1, unavailable = 1, denied = 0, failed = 0), outcome.reportModel.counts)
        // The manifested operation can still be opened for the module, although none ran.
        assertEquals(listOf("uds.read_dtc"), outcome.reconciliation.operationsWhenOpened(results[0].physicalId).map { it.operationId.value })
        // Each display string is the protocol, a colon, then request->response, for example
        // ISO_15765_PHYSICAL_11_BIT:7E0->7E8.
        assertEquals(listOf("7E0->7E8", "7E1->7E9").map { "ISO_15765_PHYSICAL_11_BIT:$it" }, outcome.reportModel.records.map { it.addressDisplay })
    }

    @Test
    fun evidenceFromAnotherGenerationRejectsTheWholeScan() {
        // The snapshot and the admitted generation are both 3, but the single observation says 2.
        val outcome = InstalledModuleReconciler.reconcile(
            admittedGeneration = 3,
            snapshot = snapshot(3, discovery("obs-1", 2, "7E0", "INSTALLED", "LIVE_DIRECT_SCAN")),
            ledger = PhysicalDispatchAdmissionLedger(3).close(),
        )

        outcome as InstalledModuleScanOutcome.Rejected
        assertEquals(
            listOf(ModuleReconciliationFailure.StaleGenerationEvidence("obs-1", 3, 2)),
            outcome.reportModel.failures,
        )
        // One stale observation leaves no records at all, so the whole scan is rejected, not just
        // that module.
        assertTrue(outcome.reportModel.records.isEmpty())
    }

    @Test
    fun cancelledLedgerWithCleanEvidenceIsCancelledBeforeSend() {
        // The evidence matches the admitted generation; only the cancelled ledger separates this
        // case from a reconciled one.
        val outcome = InstalledModuleReconciler.reconcile(
            admittedGeneration = 3,
            snapshot = snapshot(3, discovery("obs-1", 3, "7E0", "INSTALLED", "LIVE_DIRECT_SCAN")),
            ledger = PhysicalDispatchAdmissionLedger(3).cancel(),
        )

        outcome as InstalledModuleScanOutcome.Cancelled
        assertEquals(CancelledDispatchState.CANCELLED_BEFORE_SEND, outcome.reportModel.cancellation)
    }
}
