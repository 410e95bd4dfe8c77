/*
 * Drives DiagnosticLayerExecutor with fake layers and a fake route controller and checks its
 * report. It covers one result per blueprint entry, in order; refusing to run anything when
 * ownership evidence has changed since planning; and stopping the scan when the baseline route
 * cannot be restored. The executor gets layers keyed by descriptor id, so each blueprint entry's
 * id must match a FakeLayer id for that layer to be found.
 */
package com.welrivex.dashobd.layers

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DiagnosticLayerExecutorTest {

    /**
     * Serves as the evidence at plan time and, by default, as the current evidence, so the
     * ownership check passes unless a test supplies different current evidence.
     */
    private val evidenceAtPlan = OwnershipEvidenceSnapshot(1L, null, emptySet(), emptySet(), emptyMap())

    /**
     * Only PLANNED entries get a nonzero allocated budget (1000 ms), and no entry reserves any
     * budget.
     */
    private fun entry(id: String, status: LayerPlanStatus, reason: LayerPlanReason? = null) = DiagnosticLayerBlueprintEntry(
        layerId = DiagnosticLayerId(id),
        stage = DiagnosticLayerStage.GENERIC_ADDRESSED,
        registryPriority = 1,
        applicability = LayerApplicability.Applicable,
        status = status,
        allocatedBudgetMs = if (status == LayerPlanStatus.PLANNED) 1_000L else 0L,
        reservedBudgetMs = 0L,
        reason = reason,
    )

    /**
     * The session generation is fixed at 1, the same as the evidence snapshot's first value.
     */
    private fun executor(
        layers: List<FakeLayer>,
        routes: FakeRoutes = FakeRoutes(),
        currentEvidence: () -> OwnershipEvidenceSnapshot = { evidenceAtPlan },
        onRejected: () -> Unit = {},
    ) = DiagnosticLayerExecutor(
        layers = layers.associateBy { it.descriptor.id },
        routeController = routes,
        currentSessionGeneration = 1L,
        ownershipEvidenceAtPlan = evidenceAtPlan,
        currentOwnershipEvidence = currentEvidence,
        onOwnershipEvidenceRejected = onRejected,
    )

    @Test
    fun everyEntryGetsOneResultInBlueprintOrder() = runBlocking {
        val layer = FakeLayer("uds")
        val blueprint = DiagnosticScanBlueprint(
            5_000L,
            listOf(entry("uds", LayerPlanStatus.PLANNED), entry("ford", LayerPlanStatus.NOT_APPLICABLE, LayerPlanReason.NOT_APPLICABLE)),
        )
        // Only the "uds" layer is registered, yet the "ford" entry still gets a result, taken from
        // its NOT_APPLICABLE plan status.
        val report = executor(listOf(layer)).execute(blueprint)
        assertEquals(listOf("uds", "ford"), report.layerResults.map { it.layerId.value })
        assertEquals(LayerOutcomeStatus.COMPLETED, report.layerResults[0].status)
        // "PCM" is the module FakeLayer.execute records, so this shows the layer's recorded
        // modules reach its result.
        assertEquals(listOf(DiagnosticModuleResult("PCM")), report.layerResults[0].completedModules)
        assertEquals(LayerOutcomeStatus.NOT_ATTEMPTED, report.layerResults[1].status)
        assertEquals(LayerExecutionReason.NOT_APPLICABLE, report.layerResults[1].reason)
        assertEquals(ScanTerminationReason.COMPLETED, report.terminationReason)
        assertEquals(1, layer.runs)
    }

    @Test
    fun changedOwnershipEvidenceRunsNothing() = runBlocking {
        val layer = FakeLayer("uds")
        var rejections = 0
        // The current evidence differs from the plan evidence only in its data source set, which
        // is enough for the executor to reject it.
        val report = executor(
            listOf(layer),
            currentEvidence = { evidenceAtPlan.copy(availableDiagnosticDataSourceIds = setOf("new")) },
            onRejected = { rejections++ },
        ).execute(DiagnosticScanBlueprint(5_000L, listOf(entry("uds", LayerPlanStatus.PLANNED))))
        assertEquals(0, layer.runs)
        assertEquals(LayerExecutionReason.OWNERSHIP_EVIDENCE_CHANGED, report.layerResults.single().reason)
        // The returned blueprint has the entry's status rewritten, not just the layer result.
        assertEquals(LayerPlanStatus.OWNERSHIP_EVIDENCE_CHANGED, report.blueprint.entries.single().status)
        assertEquals(1, rejections)
    }

    @Test
    fun failedRestorationEndsTheScan() = runBlocking {
        val first = FakeLayer("uds")
        val second = FakeLayer("ford")
        // restoreOk = false makes every restoreBaseline call fail, while enter and sanityCheck
        // still succeed.
        val report = executor(listOf(first, second), FakeRoutes(restoreOk = false)).execute(
            DiagnosticScanBlueprint(5_000L, listOf(entry("uds", LayerPlanStatus.PLANNED), entry("ford", LayerPlanStatus.PLANNED))),
        )
        // FakeLayer returns COMPLETED, but the failed restore after it gives the first entry
        // RESTORATION_FAILED.
        assertEquals(LayerOutcomeStatus.RESTORATION_FAILED, report.layerResults[0].status)
        assertEquals(LayerOutcomeStatus.NOT_ATTEMPTED, report.layerResults[1].status)
        assertEquals(LayerExecutionReason.RESTORATION_FAILED, report.layerResults[1].reason)
        assertEquals(ScanTerminationReason.RESTORATION_FAILED, report.terminationReason)
        assertEquals(0, second.runs)
    }

    private class FakeLayer(id: String) : DiagnosticLayer {
        /**
         * Counts execute calls, so tests can tell whether the executor actually ran the layer.
         */
        var runs = 0
        override val descriptor = DiagnosticLayerDescriptor(
            DiagnosticLayerId(id), DiagnosticLayerStage.GENERIC_ADDRESSED, 1, false, LayerBudget(100L, 1_000L, 0L),
            LayerApplicability.Applicable,
        )
        override val providerDescriptor = DiagnosticProviderDescriptor(
            id = DiagnosticProviderId(id),
            implementationKind = DiagnosticProviderImplementationKind.STANDARD,
            supportedVehicles = SupportedVehicleScope.AllVehicles,
            capabilities = setOf(DiagnosticProviderCapability.DTC_READ),
            dataSource = DiagnosticDataSource(id, DiagnosticDataProvenance.STANDARD),
            requiredTransportCapabilities = emptySet(),
            minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED,
        )
        override val route = DiagnosticRouteDescriptor("elm", "can", "hs-can", "iso-tp", id)

        /**
         * Every fake layer resolves as applicable, so whether it runs depends only on plan status,
         * evidence and restoration.
         */
        override suspend fun resolve(context: LayerResolutionContext) = ResolvedLayerDecision.applicable()

        override suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult {
            runs++
            context.recordCompletedModule(DiagnosticModuleResult("PCM"))
            // A clean postcondition keeps this result from adding a failure of its own.
            return DiagnosticLayerResult(status = LayerOutcomeStatus.COMPLETED, postconditionClean = true)
        }
    }

    /**
     * Only restoreBaseline can fail; entering a route and its sanity check always succeed.
     */
    private class FakeRoutes(private val restoreOk: Boolean = true) : DiagnosticRouteController {
        override suspend fun enter(route: DiagnosticRouteDescriptor) = RouteTransitionResult.Success
        override suspend fun restoreBaseline(): RouteTransitionResult =
            if (restoreOk) RouteTransitionResult.Success else RouteTransitionResult.Failed("baseline not restored")
        override suspend fun sanityCheck(route: DiagnosticRouteDescriptor) = true
    }
}
