/*
 * Decides which diagnostic provider owns each claimed unit of work. Claims are flattened and
 * grouped by work key, and pickWinner resolves each group. The result is per-provider owned and
 * superseded lists, plus one decision per key whose reason comes from decisionReason.
 * Manufacturer-specific ownership beats generic baseline, then a single canonical tie-break flag
 * wins, then the smallest provider id.
 */
package com.welrivex.dashobd.layers

object DiagnosticOwnershipArbitrator {
    /**
     * Discards the decision log and keeps only the per-provider outcomes.
     */
    fun arbitrate(candidates: List<OwnershipCandidate>): Map<DiagnosticProviderId, OwnershipArbitrationOutcome> =
        arbitrateWithDecisions(candidates).outcomes

    internal fun arbitrateWithDecisions(candidates: List<OwnershipCandidate>): OwnershipArbitrationResult {
        // Each (candidate, work item) pair becomes one claim, so a key claimed by two providers
        // yields a two-element group.
        val claimsByWorkKey: Map<OwnershipWorkKey, List<ClaimedOwnershipWork>> = candidates
            .flatMap { candidate ->
                candidate.claimedWorkItems.map { workItem ->
                    ClaimedOwnershipWork(
                        candidate = candidate,
                        workItem = workItem,
                    )
                }
            }
            .groupBy { claim -> claim.key }

        // Each provider starts with an empty list, in candidate order, so providers that claim
        // nothing or lose everything still get an outcome; a repeated provider id shares one list.
        val effectiveByProvider: MutableMap<DiagnosticProviderId, MutableList<OwnershipWorkItem>> =
            candidates.associateTo(linkedMapOf()) { candidate -> candidate.providerId to mutableListOf() }
        val supersededByProvider: MutableMap<DiagnosticProviderId, MutableList<SupersededOwnershipWorkItem>> =
            candidates.associateTo(linkedMapOf()) { candidate -> candidate.providerId to mutableListOf() }
        val decisions = mutableListOf<OwnershipDecision>()

        // Visiting keys in sortKey order gives the decision list and each provider's lists a
        // stable key order.
        claimsByWorkKey.entries
            .sortedBy { (key, _) -> key.sortKey }
            .forEach { (_, claims) ->
                val winner = pickWinner(claims)
                // Every claim from the winner's provider is owned, including a duplicate claim of
                // the same key; the others are recorded with the winner's id.
                claims.forEach { claim ->
                    if (claim.candidate.providerId == winner.candidate.providerId) {
                        effectiveByProvider.getValue(claim.candidate.providerId) += claim.workItem
                    } else {
                        supersededByProvider.getValue(claim.candidate.providerId) += SupersededOwnershipWorkItem(
                            workItem = claim.workItem,
                            winningProviderId = winner.candidate.providerId,
                        )
                    }
                }
                decisions += OwnershipDecision(
                    winner = winner.toWorkClaim(),
                    superseded = claims
                        .filter { claim -> claim.candidate.providerId != winner.candidate.providerId }
                        .sortedBy { claim -> claim.candidate.providerId.value }
                        .map { claim -> claim.toWorkClaim() },
                    reason = decisionReason(claims = claims, winner = winner),
                )
            }

        return OwnershipArbitrationResult(
            outcomes = candidates.associate { candidate ->
                val effectiveWorkItems = effectiveByProvider.getValue(candidate.providerId)
                val supersededWorkItems = supersededByProvider.getValue(candidate.providerId)
                // A provider is fully suppressed when it claimed work but lost every claim.
                val fullySuppressed = effectiveWorkItems.isEmpty() &&
                    candidate.claimedWorkItems.isNotEmpty() &&
                    supersededWorkItems.isNotEmpty()
                // A winner is named only when every lost claim went to one provider; losing key1
                // to B and key2 to C gives null.
                val winningProviderId = supersededWorkItems.map { entry -> entry.winningProviderId }.toSet()
                    .takeIf { _ -> fullySuppressed }
                    ?.singleOrNull()
                candidate.providerId to OwnershipArbitrationOutcome(
                    ownedWorkItems = effectiveWorkItems,
                    supersededBy = winningProviderId,
                    supersededWorkItems = supersededWorkItems.toList(),
                )
            },
            decisions = decisions,
        )
    }

    private fun pickWinner(claims: List<ClaimedOwnershipWork>): ClaimedOwnershipWork {
        val uniqueClaims = claims.distinctBy { claim -> claim.candidate.providerId }
        if (uniqueClaims.size == 1) {
            // With one distinct provider, its first claim wins without any precedence check.
            return claims.first()
        }
        val bestPrecedence = uniqueClaims.minOf { claim -> claim.candidate.ownership.getPrecedence() }
        val finalists = uniqueClaims.filter { claim -> claim.candidate.ownership.getPrecedence() == bestPrecedence }
        // singleOrNull gives null when zero or several finalists carry the canonical flag, which
        // falls back to the smallest provider id value.
        return finalists.singleOrNull { claim -> claim.candidate.canonicalTieBreak }
            ?: finalists.minBy { claim -> claim.candidate.providerId.value }
    }

    private fun decisionReason(
        claims: List<ClaimedOwnershipWork>,
        winner: ClaimedOwnershipWork,
    ): OwnershipDecisionReason {
        val uniqueClaims = claims.distinctBy { claim -> claim.candidate.providerId }
        if (uniqueClaims.size == 1) {
            return OwnershipDecisionReason.ONLY_CLAIMANT
        }

        // Equal specificity means equal precedence, so these are pickWinner's finalists and the
        // reason mirrors its choice.
        val finalists = uniqueClaims.filter { claim ->
            claim.candidate.ownership == winner.candidate.ownership
        }
        return when {
            finalists.size == 1 -> OwnershipDecisionReason.HIGHER_SPECIFICITY
            finalists.count { claim -> claim.candidate.canonicalTieBreak } == 1 ->
                OwnershipDecisionReason.CANONICAL_BASELINE
            else -> OwnershipDecisionReason.PROVIDER_ID_TIE_BREAK
        }
    }

    // Lower values take precedence.
    private fun DiagnosticOwnershipSpecificity.getPrecedence(): Int = when (this) {
        // The when is exhaustive, so a new specificity needs a precedence here before it compiles.
        DiagnosticOwnershipSpecificity.MANUFACTURER_SPECIFIC -> 0
        DiagnosticOwnershipSpecificity.GENERIC_BASELINE -> 1
    }
}
