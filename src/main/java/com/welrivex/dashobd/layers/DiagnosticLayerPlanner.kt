/*
 * Turns diagnostic layer descriptors, or provider candidates that carry them, into a scan
 * blueprint giving each layer a status and a time budget. Both public overloads feed the private
 * plan. It sorts layers by stage, registry priority and id, and checks that mandatory minimums fit
 * the total budget. It then drops optional layers from the end until all minimums fit and hands
 * leftover time to planned layers in order. The candidate overload first rewrites each
 * descriptor's applicability from its candidate, then copies provider health, confidence and
 * transport details onto each resulting entry.
 */
package com.welrivex.dashobd.layers

class DiagnosticLayerPlanner {
    /**
     * Without candidates the provider map is empty, so each entry's providerId falls back to a
     * DiagnosticProviderId built from its layer id value.
     */
    fun plan(
        request: DiagnosticScanRequest,
        descriptors: List<DiagnosticLayerDescriptor>,
    ): DiagnosticScanBlueprint = plan(request, descriptors, emptyMap())

    fun plan(
        request: DiagnosticScanRequest,
        candidates: Collection<DiagnosticProviderCandidate>,
    ): DiagnosticScanBlueprint {
        // associateBy keeps only the last candidate per layer id, so any duplicate makes the map
        // smaller than the collection and the require below fails.
        val candidateByLayerId = candidates.associateBy { it.layerDescriptor.id }
        require(candidateByLayerId.size == candidates.size) {
            "Diagnostic layer IDs must be unique."
        }

        val descriptors = candidates.map { candidate ->
            candidate.layerDescriptor.copy(
                applicability = when {
                    // An EvidenceGated descriptor stays gated when its candidate is merely
                    // Applicable; in every other case the candidate's own applicability replaces
                    // the descriptor's.
                    candidate.applicability == DiagnosticProviderApplicability.Applicable &&
                        candidate.layerDescriptor.applicability is LayerApplicability.EvidenceGated ->
                        candidate.layerDescriptor.applicability

                    else -> candidate.applicability.toLayerApplicability()
                },
            )
        }
        val blueprint = plan(
            request = request,
            descriptors = descriptors,
            providerByLayer = candidateByLayerId.mapValues { (_, candidate) ->
                candidate.provider.id
            },
        )
        // Each entry's layerId comes from a candidate's descriptor, since copy above changes only
        // applicability, so getValue always finds a candidate.
        val entries = blueprint.entries.map { entry ->
            val candidate = candidateByLayerId.getValue(entry.layerId)
            // Budget and status come from the private plan; this only attaches runtime provider
            // state, and transportAvailable is true only when no transport capability is missing.
            entry.copy(
                providerHealth = candidate.runtimeState.health,
                actualConfidence = candidate.runtimeState.confidence,
                requiredConfidence = candidate.provider.minimumConfidence,
                diagnosticDataAvailable = candidate.diagnosticDataAvailable,
                transportAvailable = candidate.missingTransportCapabilities.isEmpty(),
                missingTransportCapabilities = candidate.missingTransportCapabilities,
                executableAvailability = candidate.executableAvailability,
            )
        }
        return blueprint.copy(entries = entries)
    }

    private fun plan(
        request: DiagnosticScanRequest,
        descriptors: List<DiagnosticLayerDescriptor>,
        providerByLayer: Map<DiagnosticLayerId, DiagnosticProviderId>,
    ): DiagnosticScanBlueprint {
        // Sorting by stage ordinal, then registry priority, then id value gives a deterministic
        // order that both the dropping and the leftover allocation below depend on.
        val ordered = descriptors.sortedWith(
            compareBy<DiagnosticLayerDescriptor>({ it.stage.ordinal }, { it.registryPriority }, { it.id.value }),
        )
        // Repeats the uniqueness check so the descriptor-only overload is covered too.
        require(ordered.map { it.id }.distinct().size == ordered.size) {
            "Diagnostic layer IDs must be unique."
        }

        // EvidenceGated layers are budgeted exactly like Applicable ones; Unavailable and
        // NotApplicable layers get no time.
        val applicable = ordered.filter {
            it.applicability is LayerApplicability.Applicable ||
                it.applicability is LayerApplicability.EvidenceGated
        }
        val mandatory = applicable.filter { it.mandatory }
        val mandatoryMinimum = mandatory.sumOf { it.budget.minimumWithRestorationMs }
        // Mandatory layers are never dropped, so if their combined minimums, restoration included,
        // exceed the budget no plan is possible and the call throws.
        if (mandatoryMinimum > request.totalBudgetMs) {
            throw InvalidScanBudgetException(
                "Scan budget ${request.totalBudgetMs}ms cannot cover mandatory layer minimum ${mandatoryMinimum} ms.",
            )
        }

        val planned = applicable.mapTo(LinkedHashSet()) { it.id }
        var totalMinimum = applicable.sumOf { it.budget.minimumWithRestorationMs }

        // Drop optional layers, last in order first, until the minimums fit the scan budget.
        applicable.asReversed()
            .filterNot { it.mandatory }
            .forEach { descriptor ->
                if (totalMinimum > request.totalBudgetMs) {
                    // Example: budget 1000, order A (mandatory, 400), B (optional, 300), C
                    // (optional, 500); the total of 1200 drops C to reach 700, and B stays.
                    // Because mandatory minimums already fit, the loop always ends within budget.
                    planned.remove(descriptor.id)
                    totalMinimum -= descriptor.budget.minimumWithRestorationMs
                }
            }

        // Never negative, since the loop above brings totalMinimum within budget.
        var remainingAfterMinimum = request.totalBudgetMs - totalMinimum
        val allocations = mutableMapOf<DiagnosticLayerId, Long>()
        // Leftover time is handed out greedily in planned order: each layer gets up to preferredMs
        // minus minimumMs on top of its minimum with restoration. With 300 ms left and headroom of
        // 200 then 250, the first layer gets 200 and the second 100.
        applicable.filter { it.id in planned }.forEach { descriptor ->
            val extra = minOf(
                descriptor.budget.preferredMs - descriptor.budget.minimumMs,
                remainingAfterMinimum,
            )
            allocations[descriptor.id] = descriptor.budget.minimumWithRestorationMs + extra
            remainingAfterMinimum -= extra
        }

        // Maps every sorted descriptor, so dropped and inapplicable layers still appear with zero
        // allocated and reserved budget; Unavailable layers take their status from their reason
        // and keep any superseding provider ids.
        val entries = ordered.map { descriptor ->
            when (val applicability = descriptor.applicability) {
                LayerApplicability.Applicable,
                is LayerApplicability.EvidenceGated,
                -> if (descriptor.id in planned) {
                    DiagnosticLayerBlueprintEntry(
                        layerId = descriptor.id,
                        providerId = providerByLayer[descriptor.id] ?: DiagnosticProviderId(descriptor.id.value),
                        stage = descriptor.stage,
                        registryPriority = descriptor.registryPriority,
                        applicability = applicability,
                        status = LayerPlanStatus.PLANNED,
                        allocatedBudgetMs = allocations.getValue(descriptor.id),
                        reservedBudgetMs = descriptor.budget.minimumWithRestorationMs,
                        maximumBudgetMs = descriptor.budget.preferredMs + descriptor.budget.restorationReserveMs,
                    )
                } else {
                    // Only optional layers reach this branch, because mandatory ones are never
                    // removed from planned.
                    DiagnosticLayerBlueprintEntry(
                        layerId = descriptor.id,
                        providerId = providerByLayer[descriptor.id] ?: DiagnosticProviderId(descriptor.id.value),
                        stage = descriptor.stage,
                        registryPriority = descriptor.registryPriority,
                        applicability = applicability,
                        status = LayerPlanStatus.INSUFFICIENT_SCAN_BUDGET,
                        allocatedBudgetMs = 0,
                        reservedBudgetMs = 0,
                        reason = LayerPlanReason.INSUFFICIENT_SCAN_BUDGET,
                        detail = "Total scan budget cannot cover this optional layer minimum.",
                    )
                }

                is LayerApplicability.Unavailable -> DiagnosticLayerBlueprintEntry(
                    layerId = descriptor.id,
                    providerId = providerByLayer[descriptor.id] ?: DiagnosticProviderId(descriptor.id.value),
                    stage = descriptor.stage,
                    registryPriority = descriptor.registryPriority,
                    applicability = applicability,
                    status = applicability.reason.toStatus(),
                    allocatedBudgetMs = 0,
                    reservedBudgetMs = 0,
                    reason = applicability.reason,
                    detail = applicability.detail,
                    supersededByProviderId = applicability.supersededBy,
                    supersededByProviderIds = applicability.supersededByProviders,
                )

                is LayerApplicability.NotApplicable -> DiagnosticLayerBlueprintEntry(
                    layerId = descriptor.id,
                    providerId = providerByLayer[descriptor.id] ?: DiagnosticProviderId(descriptor.id.value),
                    stage = descriptor.stage,
                    registryPriority = descriptor.registryPriority,
                    applicability = applicability,
                    status = LayerPlanStatus.NOT_APPLICABLE,
                    allocatedBudgetMs = 0,
                    reservedBudgetMs = 0,
                    reason = LayerPlanReason.NOT_APPLICABLE,
                    detail = applicability.detail,
                )
            }
        }
        return DiagnosticScanBlueprint(
            totalBudgetMs = request.totalBudgetMs,
            entries = entries.toList(),
        )
    }

    /**
     * Maps each reason to the status of the same name; with no else branch, adding a
     * LayerPlanReason constant fails to compile until a branch is added here.
     */
    private fun LayerPlanReason.toStatus(): LayerPlanStatus = when (this) {
        LayerPlanReason.NOT_APPLICABLE -> LayerPlanStatus.NOT_APPLICABLE
        LayerPlanReason.INTEGRATION_DATA_MISSING -> LayerPlanStatus.INTEGRATION_DATA_MISSING
        LayerPlanReason.IDENTITY_INSUFFICIENT -> LayerPlanStatus.IDENTITY_INSUFFICIENT
        LayerPlanReason.DIAGNOSTIC_DATA_UNAVAILABLE -> LayerPlanStatus.DIAGNOSTIC_DATA_UNAVAILABLE
        LayerPlanReason.TRANSPORT_UNAVAILABLE -> LayerPlanStatus.TRANSPORT_UNAVAILABLE
        LayerPlanReason.UNSUPPORTED_VEHICLE -> LayerPlanStatus.UNSUPPORTED_VEHICLE
        LayerPlanReason.PROVIDER_UNAVAILABLE -> LayerPlanStatus.PROVIDER_UNAVAILABLE
        LayerPlanReason.CONFIDENCE_INSUFFICIENT -> LayerPlanStatus.CONFIDENCE_INSUFFICIENT
        LayerPlanReason.EXECUTABLE_UNAVAILABLE -> LayerPlanStatus.EXECUTABLE_UNAVAILABLE
        LayerPlanReason.INSUFFICIENT_SCAN_BUDGET -> LayerPlanStatus.INSUFFICIENT_SCAN_BUDGET
        LayerPlanReason.SUPERSEDED_BY_PROVIDER -> LayerPlanStatus.SUPERSEDED_BY_PROVIDER
        LayerPlanReason.OWNERSHIP_EVIDENCE_CHANGED -> LayerPlanStatus.OWNERSHIP_EVIDENCE_CHANGED
    }
}
