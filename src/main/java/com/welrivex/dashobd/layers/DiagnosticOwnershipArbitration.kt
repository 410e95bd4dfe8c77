package com.welrivex.dashobd.layers

/**
 * Apply multi-winner ownership arbitration across the providers in [candidates]
 * that are [DiagnosticProviderApplicability.Applicable] and carry a built layer.
 *
 * Each such candidate's layer is resolved against [resolutionContext] to a
 * [ResolvedLayerDecision]. Every decision that is
 * [LayerDecisionStatus.RESOLVED_APPLICABLE] with a non-empty set of address pairs
 * becomes an [OwnershipCandidate] for [requestedCapability]. If there are at least
 * two such claims, they are fed through [DiagnosticOwnershipArbitrator.arbitrate].
 *
 * A provider whose outcome names a superseding provider is annotated
 * `SupersededByProvider` and loses its layer. A provider that owns fewer work
 * items than its layer admitted has its layer wrapped in
 * [AddressOwnershipFilteredDiagnosticLayer], limited to the owned work items.
 *
 * Providers that are not applicable, have no layer, or produced no resolvable
 * claim are returned exactly as the caller handed them. With fewer than two
 * applicable providers, or fewer than two claims, [candidates] is returned as is.
 *
 * Outcomes are keyed and looked up by [DiagnosticProviderId].
 */
@Deprecated("Runtime ownership must use DiagnosticLayerExecutor's cached resolution snapshot.")
internal suspend fun applyOwnershipArbitration(
    candidates: List<DiagnosticProviderCandidate>,
    requestedCapability: DiagnosticProviderCapability = DiagnosticProviderCapability.MODULE_DISCOVERY,
    resolutionContext: LayerResolutionContext = LayerResolutionContext(emptyList(), 0L),
): List<DiagnosticProviderCandidate> {
    val applicable = candidates.filter {
        it.applicability == DiagnosticProviderApplicability.Applicable && it.layer != null
    }
    if (applicable.size < 2) return candidates

    // Each layer is resolved once here, and the same decision is reused below when outcomes are
    // mapped back, so claims and filtering always agree. The `!!` holds because the filter above
    // kept only candidates with a layer.
    val decisions = applicable.associate { candidate ->
        candidate.provider.id to candidate.layer!!.resolve(resolutionContext)
    }
    val claims = applicable.mapNotNull { candidate ->
        val decision = decisions.getValue(candidate.provider.id)
        // A decision with no address pairs claims nothing that another provider could contest, so
        // it is left out of arbitration.
        if (decision.status != LayerDecisionStatus.RESOLVED_APPLICABLE || decision.addressPairs.isEmpty()) return@mapNotNull null
        OwnershipCandidate(
            generation = resolutionContext.currentSessionGeneration,
            providerId = candidate.provider.id,
            capabilities = setOf(requestedCapability),
            ownership = candidate.provider.ownershipSpecificity,
            canonicalTieBreak = candidate.provider.canonicalBaseline,
            addressPairs = decision.addressPairs,
            workItems = decision.workItems,
        )
    }
    // One claim has no rival, so it keeps everything it admitted and no arbitration is needed.
    if (claims.size < 2) return candidates

    val outcomes = DiagnosticOwnershipArbitrator.arbitrate(claims)
    return candidates.map { candidate ->
        val outcome = outcomes[candidate.provider.id] ?: return@map candidate
        val decision = decisions.getValue(candidate.provider.id)
        val supersededBy = outcome.supersededBy
        when {
            // Supersession is checked first, so a superseded provider loses its whole layer even
            // if some work items were assigned to it.
            supersededBy != null -> candidate.copy(
                applicability = DiagnosticProviderApplicability.SupersededByProvider(
                    winningProviderId = supersededBy,
                    detail = "Superseded by $supersededBy: identical ownership-specificity " +
                        "(${candidate.provider.ownershipSpecificity.name}) claim to the same " +
                        "${decision.addressPairs.size} address(es) already owned by the canonical " +
                        "executor.",
                ),
                layer = null,
            )
            // When the owned count equals the admitted count, the original layer is kept
            // unwrapped.
            outcome.ownedWorkItems.size < decision.workItems.size -> candidate.copy(
                layer = AddressOwnershipFilteredDiagnosticLayer(
                    delegate = candidate.layer!!,
                    ownedWorkItems = outcome.ownedWorkItems,
                ),
            )
            else -> candidate
        }
    }
}
