/*
 * Runs a planned diagnostic scan layer by layer and builds one report covering every blueprint
 * entry, the decisions taken and any ownership arbitration. execute walks the entries in order,
 * calls resolveOwnershipRound before each planned layer so that providers serving the requested
 * operations are resolved and their work items arbitrated, and then hands the layer to runLayer,
 * which enters the layer's route, runs it under a timeout and restores the baseline route. Within
 * one execute call, the mutable entry list, the accumulated responder evidence and the decision
 * maps are shared between these steps. A termination reason set by one layer is stamped on every
 * later entry. Ownership evidence is compared with the planning snapshot before each layer and on
 * each physical write, and a mismatch rewrites the affected entry.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationDeniedException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Each execute call keeps its state in locals, so the only state shared between calls is what the
 * injected controller, clocks, suppliers and callbacks hold. requestedOperations decides which
 * layers take part in ownership arbitration, and boundPhysicalDispatchRequests may be null, in
 * which case no dispatch factory is built and nothing is recorded as not dispatched.
 */
class DiagnosticLayerExecutor(
    private val layers: Map<DiagnosticLayerId, DiagnosticLayer>,
    private val routeController: DiagnosticRouteController,
    private val currentSessionGeneration: Long,
    private val requestedOperations: Set<DiagnosticProviderCapability> =
        setOf(DiagnosticProviderCapability.MODULE_DISCOVERY),
    private val monotonicNowMs: () -> Long = DefaultMonotonicClock::nowMs,
    private val ownershipEvidenceAtPlan: OwnershipEvidenceSnapshot,
    private val currentOwnershipEvidence: () -> OwnershipEvidenceSnapshot,
    private val onOwnershipEvidenceRejected: () -> Unit = {},
    private val onOwnershipEvidenceAuthorization: (PhysicalWriteAuthorization) -> Unit = {},
    private val boundPhysicalDispatchRequests: BoundPhysicalDispatchRequests? = null
) {

    /**
     * Runs the blueprint and reports one result per entry, in blueprint order. Entries that are
     * not PLANNED are reported NOT_ATTEMPTED with their plan reason. Before each planned layer the
     * ownership evidence captured at planning must still be current and the scan deadline
     * (blueprint total budget from the start of this call) not passed; the layer is then resolved
     * against the responder evidence gathered so far, its work arbitrated against the other
     * providers, and run on its own route within its allocated budget. The baseline route is
     * restored after every layer that entered its route. A deadline, a lost transport, a
     * cancelled layer or a failed restoration ends the scan: the remaining layers are not attempted.
     */
    suspend fun execute(blueprint: DiagnosticScanBlueprint): DiagnosticScanReport {
        // The absolute deadline is fixed once on the monotonic clock; for example, a start at
        // 10000 with a total budget of 30000 gives 40000, and every later layer's budget is
        // clipped against it.
        val deadlineMs = monotonicNowMs() + blueprint.totalBudgetMs
        // The entries are copied because arbitration and ownership changes rewrite them in place,
        // and the rewritten list is what goes into the report's blueprint.
        val entries = blueprint.entries.toMutableList()
        val executed = mutableListOf<ExecutedLayerResult>()
        val evidence = mutableListOf<ResponderEvidence>()
        // The decisions handed to layers and reported; arbitration may replace an entry here with
        // a narrowed decision.
        val resolved = linkedMapOf<DiagnosticLayerId, ResolvedLayerDecision>()
        // This map receives only decisions first made in an arbitration round and is never
        // narrowed.
        val resolvedForOwnershipCheck = linkedMapOf<DiagnosticLayerId, ResolvedLayerDecision>()
        val ownershipDecisions = mutableListOf<OwnershipDecision>()
        // Shared across this call so that the rejection callback fires at most once, however many
        // layers hit changed ownership evidence.
        val ownershipRejected = Ref.BooleanRef()
        var termination = ScanTerminationReason.COMPLETED
        // Every physical write of this scan is held to the ownership evidence captured at planning.
        onOwnershipEvidenceAuthorization(PhysicalWriteAuthorization {
            // The check runs each time the authorization is invoked, so evidence that changes
            // while a layer is running blocks its later writes.
            if (!ownershipEvidenceIsCurrent()) throw PhysicalWriteAuthorizationDeniedException()
        })

        for (index in entries.indices) {
            val entry = entries[index]
            // After a termination, CANCELLED and TRANSPORT_LOST map to no execution reason, so
            // such entries fall back to their plan reason, which is null for a PLANNED entry
            // without a reason.
            if (termination != ScanTerminationReason.COMPLETED) {
                executed += entry.notAttempted(termination.toExecutionReason() ?: entry.planReason())
                continue
            }
            if (entry.status != LayerPlanStatus.PLANNED) {
                executed += entry.notAttempted(entry.planReason())
                continue
            }
            val layer = layers[entry.layerId]
            if (layer == null) {
                executed += entry.notAttempted(LayerExecutionReason.EXECUTABLE_UNAVAILABLE)
                continue
            }
            // Changed evidence does not set a termination; the loop goes on, and later layers are
            // normally rejected by this same check.
            if (!ownershipEvidenceIsCurrent()) {
                executed += entry.notAttempted(LayerExecutionReason.OWNERSHIP_EVIDENCE_CHANGED)
                markCleanupOwnershipChanged(
                    entries, executed, ownershipRejected, index,
                    "Ownership evidence changed after planning; the layer was not run."
                )
                continue
            }
            // Once the deadline has passed, this entry and every later one are reported as
            // SCAN_DEADLINE_EXCEEDED through the termination reason.
            if (monotonicNowMs() >= deadlineMs) {
                termination = ScanTerminationReason.SCAN_DEADLINE_EXCEEDED
                executed += entry.notAttempted(LayerExecutionReason.SCAN_DEADLINE_EXCEEDED)
                continue
            }
            // The round may rewrite the entry at this index, which is why the entry is read again
            // from the list rather than reused.
            resolveOwnershipRound(entries, evidence, resolved, resolvedForOwnershipCheck, ownershipDecisions)
            val current = entries[index]
            // Arbitration may have handed all of this layer's work to another provider.
            if (current.status != LayerPlanStatus.PLANNED) {
                executed += current.notAttempted(current.planReason())
                continue
            }
            // A layer outside the arbitration round, such as one with no requested capability or
            // one still waiting for evidence, is resolved here lazily against a copy of the
            // evidence so far and cached for the report.
            val decision = resolved[current.layerId]
                ?: layer.resolve(LayerResolutionContext(evidence.toList(), currentSessionGeneration))
                    .also { resolved[current.layerId] = it }
            if (decision.status != LayerDecisionStatus.RESOLVED_APPLICABLE) {
                executed += current.notAttempted(decision.reason.toExecutionReason() ?: LayerExecutionReason.NOT_APPLICABLE)
                continue
            }

            // The evidence list is copied so that the layer sees a fixed snapshot while this loop
            // appends the layer's own evidence afterwards.
            val run = runLayer(layer, current, decision, evidence.toList(), deadlineMs)
            executed += run.result
            evidence += run.result.responderEvidence
            // Work rejected at dispatch is logged as denied before claim, and the entry is marked
            // even though the layer already ran; its result keeps its status and only its reason
            // changes.
            if (run.rejectedWorkItems.isNotEmpty()) {
                recordDeniedBeforeClaim(layer.providerDescriptor.id, run.rejectedWorkItems)
                markCleanupOwnershipChanged(
                    entries, executed, ownershipRejected, index,
                    "Ownership evidence changed while the layer was dispatching."
                )
            }
            // Only a non-null termination overwrites the field, so a clean layer never resets one
            // set earlier.
            run.termination?.let { termination = it }
        }

        return DiagnosticScanReport(
            blueprint = blueprint.copy(entries = entries.toList()),
            decisions = resolved.map { (layerId, decision) ->
                RecordedLayerDecision(layerId, decision.status, decision.addressPairs, decision.reason)
            },
            layerResults = executed.toList(),
            terminationReason = termination,
            ownershipDecisions = ownershipDecisions.toList(),
        )
    }

    // Carries a layer's reported result together with the scan-ending reason it caused, if any,
    // and the work items rejected by the ownership guard during dispatch.
    private class LayerRun(
        val result: ExecutedLayerResult,
        val termination: ScanTerminationReason?,
        val rejectedWorkItems: List<OwnershipWorkItem>,
    )

    private suspend fun runLayer(
        layer: DiagnosticLayer,
        entry: DiagnosticLayerBlueprintEntry,
        decision: ResolvedLayerDecision,
        evidence: List<ResponderEvidence>,
        deadlineMs: Long,
    ): LayerRun {
        /**
         * The budget is the smaller of the allocation and the time left before the deadline, never
         * negative; for example, an allocation of 5000 with 1200 left gives 1200, and with the
         * deadline already passed it gives 0.
         */
        val budgetMs = minOf(entry.allocatedBudgetMs, deadlineMs - monotonicNowMs()).coerceAtLeast(0L)
        /**
         * A failed route entry returns without calling restoreBaseline and without ending the
         * scan, so the next layer is still attempted.
         */
        if (routeController.enter(layer.route) is RouteTransitionResult.Failed) {
            return LayerRun(
                ExecutedLayerResult(entry.layerId, LayerOutcomeStatus.NETWORK_UNAVAILABLE, reason = LayerExecutionReason.TRANSPORT_UNAVAILABLE),
                termination = null,
                rejectedWorkItems = emptyList(),
            )
        }
        val providerId = layer.providerDescriptor.id
        val recorded = mutableListOf<DiagnosticModuleResult>()
        /**
         * The context reads ownership freshness live on each guard call, and modules recorded
         * through it are merged into the result even when the layer times out or throws.
         */
        val context = LayerExecutionContext(
            effectiveBudgetMs = budgetMs,
            addressPairs = decision.addressPairs,
            workItems = decision.workItems,
            responderEvidence = evidence,
            moduleRecorder = { recorded += it },
            ownershipEvidenceGuard = { ownershipEvidenceIsCurrent() },
            physicalRequestFactory = boundPhysicalDispatchRequests?.let { bound ->
                PhysicalDispatchRequestFactory { workItem ->
                    // Only work this layer owns after arbitration may reach the bus.
                    if (workItem in decision.workItems) bound.prepare(providerId, workItem)
                    else bound.rejectMissingOwnedWork(providerId, workItem)
                }
            },
        )
        val outcome = try {
            // On timeout withTimeoutOrNull returns null rather than throwing, which is how a
            // timeout is told apart from a failure.
            withTimeoutOrNull(budgetMs) { layer.execute(context) }
        } catch (cancelled: CancellationException) {
            // The restore runs in NonCancellable because a cancelled coroutine would otherwise
            // abort it at its first suspension, leaving the bus on the layer's route; the
            // cancellation is then rethrown, ending execute.
            withContext(NonCancellable) { routeController.restoreBaseline() }
            throw cancelled
        } catch (failure: Exception) {
            // Any other exception becomes an UNKNOWN result so that the baseline restore below
            // still runs and the scan goes on.
            DiagnosticLayerResult(status = LayerOutcomeStatus.UNKNOWN)
        }
        /**
         * The restore also runs after a timeout or failure, and its success is checked before the
         * status is chosen.
         */
        val restored = routeController.restoreBaseline() is RouteTransitionResult.Success
        val timedOut = outcome == null
        val pastDeadline = monotonicNowMs() >= deadlineMs
        /**
         * A timeout counts as the scan deadline only when the clock is past it on return;
         * otherwise the layer's own allocation ran out and the result is LAYER_TIMEOUT.
         */
        val status = when {
            !timedOut -> outcome!!.status
            pastDeadline -> LayerOutcomeStatus.ABORTED_SCAN_DEADLINE
            else -> LayerOutcomeStatus.LAYER_TIMEOUT
        }
        /**
         * The checks are ordered so that a failed restore outranks everything; for example, a
         * layer reporting TRANSPORT_LOST whose restore then fails ends the scan as
         * RESTORATION_FAILED.
         */
        val termination = when {
            !restored || status == LayerOutcomeStatus.RESTORATION_FAILED -> ScanTerminationReason.RESTORATION_FAILED
            status == LayerOutcomeStatus.TRANSPORT_LOST -> ScanTerminationReason.TRANSPORT_LOST
            status == LayerOutcomeStatus.CANCELLED -> ScanTerminationReason.CANCELLED
            timedOut && pastDeadline -> ScanTerminationReason.SCAN_DEADLINE_EXCEEDED
            else -> null
        }
        val result = ExecutedLayerResult(
            layerId = entry.layerId,
            status = if (!restored) LayerOutcomeStatus.RESTORATION_FAILED else status,
            completedModules = (outcome?.completedModules.orEmpty() + recorded).distinct(),
            responderEvidence = outcome?.responderEvidence.orEmpty(),
            moduleDiscoveryObservations = outcome?.moduleDiscoveryObservations.orEmpty(),
            reason = termination?.toExecutionReason(),
            postconditionClean = restored && outcome?.postconditionClean == true,
        )
        return LayerRun(result, termination, context.ownershipEvidenceRejectedWorkItemsAtDispatch)
    }

    /** The execution reason a not-run entry reports: its plan reason, else its plan status. */
    private fun DiagnosticLayerBlueprintEntry.planReason(): LayerExecutionReason? =
        reason.toExecutionReason() ?: status.toExecutionReason()

    // The BooleanRef makes this idempotent for one execute call: only the first rejection invokes
    // the callback.
    private fun rejectOwnershipEvidence(
        ownershipEvidenceRejected: Ref.BooleanRef
    ) {
        if (ownershipEvidenceRejected.element) return
        ownershipEvidenceRejected.element = true
        onOwnershipEvidenceRejected()
    }

    // When no bound dispatch requests are configured, the safe call makes this a no-op.
    private fun recordDeniedBeforeClaim(
        providerId: DiagnosticProviderId,
        supersededDispatches: List<OwnershipWorkItem>
    ) {
        supersededDispatches.forEach { supersededDispatch ->
            boundPhysicalDispatchRequests?.recordNonDispatch(
                providerId,
                supersededDispatch,
                NonDispatchReason.DENIED_BEFORE_CLAIM
            )
        }
    }

    // Rewrites the plan entry and the latest result recorded for the same layer, so the blueprint
    // and the layer result in the report agree on the reason.
    private fun markCleanupOwnershipChanged(
        entries: MutableList<DiagnosticLayerBlueprintEntry>,
        executedBundles: MutableList<ExecutedLayerResult>,
        ownershipEvidenceRejected: Ref.BooleanRef,
        entryIndex: Int,
        detail: String
    ) {
        val entry = entries[entryIndex]
        entries[entryIndex] = entry.copy(
            status = LayerPlanStatus.OWNERSHIP_EVIDENCE_CHANGED,
            applicability = LayerApplicability.Unavailable(
                reason = LayerPlanReason.OWNERSHIP_EVIDENCE_CHANGED,
                detail = detail
            ),
            reason = LayerPlanReason.OWNERSHIP_EVIDENCE_CHANGED,
            detail = detail
        )
        // The last matching result is the one just appended for this layer; if none exists yet,
        // only the plan entry changes.
        val bundleIndex = executedBundles.indexOfLast { it.layerId == entry.layerId }
        if (bundleIndex >= 0) {
            executedBundles[bundleIndex] = executedBundles[bundleIndex].copy(
                reason = LayerExecutionReason.OWNERSHIP_EVIDENCE_CHANGED
            )
        }
        rejectOwnershipEvidence(
            ownershipEvidenceRejected = ownershipEvidenceRejected
        )
    }

    /**
     * Resolves the planned layers that serve the requested operations and still lack a
     * decision, then arbitrates ownership of their work items between the providers.
     */
    private suspend fun resolveOwnershipRound(
        currentEntries: MutableList<DiagnosticLayerBlueprintEntry>,
        accumulatedEvidence: List<ResponderEvidence>,
        resolvedDecisions: MutableMap<DiagnosticLayerId, ResolvedLayerDecision>,
        resolvedDecisionsForOwnershipCheck: MutableMap<DiagnosticLayerId, ResolvedLayerDecision>,
        ownershipArbitratedDecisions: MutableList<OwnershipDecision>
    ) {
        // Entries that are not PLANNED, including those superseded or marked in earlier rounds,
        // are left out, so a later round never reopens them.
        val plannedEntries = currentEntries
            .filter { it.status == LayerPlanStatus.PLANNED }
            .filter { entry ->
                // An evidence-gated layer waits while another unresolved layer can still produce its evidence.
                if (
                    entry.applicability is LayerApplicability.EvidenceGated &&
                    accumulatedEvidence.isEmpty() &&
                    currentEntries.any { other ->
                        other.status == LayerPlanStatus.PLANNED &&
                            !resolvedDecisions.containsKey(other.layerId) &&
                            entry.layerId != other.layerId &&
                            layers[other.layerId]?.descriptor?.producesEvidence.orEmpty()
                                .contains((entry.applicability as LayerApplicability.EvidenceGated).requirement)
                    }
                ) {
                    // A gated layer is held back only while no evidence at all has been gathered
                    // and some other planned, still undecided layer declares that it produces the
                    // required evidence.
                    return@filter false
                }
                val capabilities = layers[entry.layerId]
                    ?.providerDescriptor
                    ?.capabilities
                    .orEmpty()
                // A layer with no provider capabilities, or none among the requested operations,
                // is kept out of arbitration and later resolved lazily by execute.
                capabilities.isNotEmpty() &&
                    capabilities.any(requestedOperations::contains)
            }

        // Arbitration only runs in a round that produces at least one new decision, so repeated
        // calls before later layers add nothing and cost nothing.
        if (plannedEntries.isEmpty() || plannedEntries.all { resolvedDecisions.containsKey(it.layerId) }) return

        // Every layer resolved in this round sees the same evidence snapshot.
        val context = LayerResolutionContext(
            accumulatedEvidence.toList(),
            currentSessionGeneration
        )
        plannedEntries.forEach { entry ->
            if (entry.layerId !in resolvedDecisions) {
                val layer = requireNotNull(layers[entry.layerId])
                val resolved = layer.resolve(context)
                resolvedDecisions[entry.layerId] = resolved
                resolvedDecisionsForOwnershipCheck[entry.layerId] = resolved
            }
        }

        val candidates = plannedEntries.mapNotNull { entry ->
            val resolved = resolvedDecisions.getValue(entry.layerId)
            val descriptor = requireNotNull(layers[entry.layerId]).providerDescriptor
            // Only applicable decisions with work to claim, under a non-negative session
            // generation, compete for ownership.
            if (
                resolved.status != LayerDecisionStatus.RESOLVED_APPLICABLE ||
                resolved.workItems.isEmpty() ||
                currentSessionGeneration < 0
            ) {
                return@mapNotNull null
            }
            OwnershipCandidate(
                generation = currentSessionGeneration,
                providerId = descriptor.id,
                capabilities = descriptor.capabilities.intersect(requestedOperations),
                ownership = descriptor.ownershipSpecificity,
                canonicalTieBreak = descriptor.canonicalBaseline,
                addressPairs = resolved.addressPairs,
                workItems = resolved.workItems
            )
        }
        // With fewer than two candidates there is nothing to contend, so each keeps all of its
        // resolved work.
        if (candidates.size < 2) return

        val arbitration = DiagnosticOwnershipArbitrator.arbitrateWithDecisions(candidates)
        val arbitrationOutcomes = arbitration.outcomes
        // Every superseded item is logged as not dispatched with reason SUPERSEDED before any
        // entry is rewritten.
        arbitrationOutcomes.forEach { (providerId, outcome) ->
            outcome.supersededWorkItems.forEach { supersededDispatch ->
                boundPhysicalDispatchRequests?.recordNonDispatch(
                    providerId,
                    supersededDispatch.workItem,
                    NonDispatchReason.SUPERSEDED
                )
            }
        }
        arbitration.decisions
            .filter { !it.superseded.isEmpty() }
            .forEach { decision ->
                if (decision !in ownershipArbitratedDecisions) {
                    ownershipArbitratedDecisions += decision
                }
            }

        plannedEntries.forEach { entry ->
            val providerId = requireNotNull(layers[entry.layerId]).providerDescriptor.id
            // A provider with no arbitration outcome keeps its decision and entry unchanged.
            val outcome = arbitrationOutcomes[providerId] ?: return@forEach
            val resolved = resolvedDecisions.getValue(entry.layerId)
            // A layer that lost all of its work is taken out of the plan; for example, three items
            // lost to providers "b" and "a" give the detail "Superseded for 3 resolved work
            // item(s) by a, b."
            if (outcome.ownedWorkItems.isEmpty() && !outcome.supersededWorkItems.isEmpty()) {
                val entryIndex = currentEntries.indexOfFirst { it.layerId == entry.layerId }
                val winnerIds = outcome.supersededWorkItems
                    .map { it.winningProviderId.value }
                    .distinct()
                    .sorted()
                currentEntries[entryIndex] = entry.copy(
                    status = LayerPlanStatus.SUPERSEDED_BY_PROVIDER,
                    applicability = LayerApplicability.Unavailable(
                        reason = LayerPlanReason.SUPERSEDED_BY_PROVIDER,
                        detail = "Superseded for ${outcome.supersededWorkItems.size} resolved " +
                            "work item(s) by ${winnerIds.joinToString()}.",
                        supersededBy = outcome.supersededBy,
                        supersededByProviders = outcome.supersededWorkItems
                            .map { it.winningProviderId }
                            .toSet()
                    ),
                    reason = LayerPlanReason.SUPERSEDED_BY_PROVIDER,
                    detail = "Superseded for ${outcome.supersededWorkItems.size} resolved " +
                        "work item(s) by ${winnerIds.joinToString()}.",
                    supersededByProviderId = outcome.supersededBy,
                    supersededByProviderIds = outcome.supersededWorkItems
                        .map { it.winningProviderId }
                        .toSet(),
                    supersededWork = outcome.supersededWorkItems.map { superseded ->
                        SupersededWorkEvidence(
                            operation = superseded.workItem.capability,
                            address = superseded.workItem.address,
                            winningProviderId = superseded.winningProviderId
                        )
                    }
                )
            } else if (outcome.ownedWorkItems.size < resolved.workItems.size) {
                // A layer that lost only part of its work stays PLANNED, with its decision
                // narrowed to the owned items and their addresses; later rounds and the dispatch
                // factory use this narrowed decision.
                val ownedAddresses = outcome.ownedWorkItems.map { it.address }
                resolvedDecisions[entry.layerId] = ResolvedLayerDecision.applicable(
                    addressPairs = ownedAddresses,
                    workItems = outcome.ownedWorkItems
                )
                val entryIndex = currentEntries.indexOfFirst { it.layerId == entry.layerId }
                // Status, applicability and reason are left as they are, and only the superseded
                // providers and work evidence are recorded on the entry.
                currentEntries[entryIndex] = entry.copy(
                    supersededByProviderIds = outcome.supersededWorkItems
                        .map { it.winningProviderId }
                        .toSet(),
                    supersededWork = outcome.supersededWorkItems.map { superseded ->
                        SupersededWorkEvidence(
                            operation = superseded.workItem.capability,
                            address = superseded.workItem.address,
                            winningProviderId = superseded.winningProviderId
                        )
                    }
                )
            }
        }
    }

    // Builds a NOT_ATTEMPTED result that carries only the reason; modules, evidence and the clean
    // flag are left at the result type's defaults.
    private fun DiagnosticLayerBlueprintEntry.notAttempted(reason: LayerExecutionReason?): ExecutedLayerResult =
        ExecutedLayerResult(
            layerId = layerId,
            status = LayerOutcomeStatus.NOT_ATTEMPTED,
            reason = reason
        )

    // PLANNED is the only plan status without an execution reason; every other status maps to the
    // reason of the same name.
    private fun LayerPlanStatus.toExecutionReason(): LayerExecutionReason? =
        when (this) {
            LayerPlanStatus.PLANNED -> null
            LayerPlanStatus.NOT_APPLICABLE -> LayerExecutionReason.NOT_APPLICABLE
            LayerPlanStatus.INTEGRATION_DATA_MISSING -> LayerExecutionReason.INTEGRATION_DATA_MISSING
            LayerPlanStatus.IDENTITY_INSUFFICIENT -> LayerExecutionReason.IDENTITY_INSUFFICIENT
            LayerPlanStatus.DIAGNOSTIC_DATA_UNAVAILABLE -> LayerExecutionReason.DIAGNOSTIC_DATA_UNAVAILABLE
            LayerPlanStatus.TRANSPORT_UNAVAILABLE -> LayerExecutionReason.TRANSPORT_UNAVAILABLE
            LayerPlanStatus.UNSUPPORTED_VEHICLE -> LayerExecutionReason.UNSUPPORTED_VEHICLE
            LayerPlanStatus.PROVIDER_UNAVAILABLE -> LayerExecutionReason.PROVIDER_UNAVAILABLE
            LayerPlanStatus.CONFIDENCE_INSUFFICIENT -> LayerExecutionReason.CONFIDENCE_INSUFFICIENT
            LayerPlanStatus.EXECUTABLE_UNAVAILABLE -> LayerExecutionReason.EXECUTABLE_UNAVAILABLE
            LayerPlanStatus.INSUFFICIENT_SCAN_BUDGET -> LayerExecutionReason.INSUFFICIENT_SCAN_BUDGET
            LayerPlanStatus.SUPERSEDED_BY_PROVIDER -> LayerExecutionReason.SUPERSEDED_BY_PROVIDER
            LayerPlanStatus.OWNERSHIP_EVIDENCE_CHANGED -> LayerExecutionReason.OWNERSHIP_EVIDENCE_CHANGED
        }

    // A missing plan reason yields null, so planReason falls back to the status mapping.
    private fun LayerPlanReason?.toExecutionReason(): LayerExecutionReason? =
        when (this) {
            null -> null
            LayerPlanReason.NOT_APPLICABLE -> LayerExecutionReason.NOT_APPLICABLE
            LayerPlanReason.INTEGRATION_DATA_MISSING -> LayerExecutionReason.INTEGRATION_DATA_MISSING
            LayerPlanReason.IDENTITY_INSUFFICIENT -> LayerExecutionReason.IDENTITY_INSUFFICIENT
            LayerPlanReason.DIAGNOSTIC_DATA_UNAVAILABLE -> LayerExecutionReason.DIAGNOSTIC_DATA_UNAVAILABLE
            LayerPlanReason.TRANSPORT_UNAVAILABLE -> LayerExecutionReason.TRANSPORT_UNAVAILABLE
            LayerPlanReason.UNSUPPORTED_VEHICLE -> LayerExecutionReason.UNSUPPORTED_VEHICLE
            LayerPlanReason.PROVIDER_UNAVAILABLE -> LayerExecutionReason.PROVIDER_UNAVAILABLE
            LayerPlanReason.CONFIDENCE_INSUFFICIENT -> LayerExecutionReason.CONFIDENCE_INSUFFICIENT
            LayerPlanReason.EXECUTABLE_UNAVAILABLE -> LayerExecutionReason.EXECUTABLE_UNAVAILABLE
            LayerPlanReason.INSUFFICIENT_SCAN_BUDGET -> LayerExecutionReason.INSUFFICIENT_SCAN_BUDGET
            LayerPlanReason.SUPERSEDED_BY_PROVIDER -> LayerExecutionReason.SUPERSEDED_BY_PROVIDER
            LayerPlanReason.OWNERSHIP_EVIDENCE_CHANGED -> LayerExecutionReason.OWNERSHIP_EVIDENCE_CHANGED
        }

    // The ownership evidence captured at planning time must belong to the current
    // session generation and still equal the live evidence.
    internal fun ownershipEvidenceIsCurrent(): Boolean {
        // A snapshot from another session generation is stale outright, and the live evidence is
        // then not read at all.
        val ownershipEvidenceAtPlan = ownershipEvidenceAtPlan
        if (ownershipEvidenceAtPlan.generation != currentSessionGeneration) {
            return false
        }
        // Equality here is the snapshot type's equals, so any difference it detects counts as
        // changed ownership.
        return currentOwnershipEvidence() == ownershipEvidenceAtPlan
    }

    // COMPLETED yields no reason, and CANCELLED and TRANSPORT_LOST deliberately give none either,
    // so entries skipped after those terminations report their plan reason instead.
    private fun ScanTerminationReason.toExecutionReason(): LayerExecutionReason? =
        when (this) {
            ScanTerminationReason.COMPLETED -> null
            ScanTerminationReason.SCAN_DEADLINE_EXCEEDED -> LayerExecutionReason.SCAN_DEADLINE_EXCEEDED
            ScanTerminationReason.RESTORATION_FAILED -> LayerExecutionReason.RESTORATION_FAILED
            ScanTerminationReason.CANCELLED,
            ScanTerminationReason.TRANSPORT_LOST -> null
        }
}
