/*
 * Records which regulated diagnostic paths have given validated responses, scoped to a generation
 * number kept in one atomic state flow. beginGeneration only moves forward, and each advance
 * clears the observations and restores the configured discovery candidates. The two observe
 * methods check their input and then call record, which stores an observation only when its
 * generation matches the current one, so late responses from an older generation are dropped.
 * snapshot returns the live state for the current generation and an empty state for any other.
 */
package com.welrivex.dashobd.regulated

import com.welrivex.dashobd.protocol.isValid41
import com.welrivex.dashobd.uds.UdsResult
import com.welrivex.dashobd.uds.UdsTransaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class RegulatedEvidenceAuthority(
    private val discoveryCandidates: Set<RegulatedDiagnosticPath> = setOf(RegulatedDiagnosticPath.LEGACY_OBD)
) {
    private val state = MutableStateFlow(
        RegulatedEvidenceSnapshot(generation = 0, discoveryCandidates = discoveryCandidates.toSet(), observations = emptyList())
    )
    val currentGeneration: Long get() = state.value.generation

    /**
     * Generations never move backward: at generation 5, a call with 3 or 5 leaves the state and
     * its observations untouched, while a call with 6 starts fresh.
     */
    fun beginGeneration(generation: Long) {
        require(generation >= 0)
        state.update { snapshot ->
            if (snapshot.generation >= generation) snapshot
            else RegulatedEvidenceSnapshot(generation, discoveryCandidates.toSet(), emptyList())
        }
    }

    /**
     * A different generation gets empty candidates rather than the configured ones, so a stale
     * caller sees no evidence at all.
     */
    fun snapshot(generation: Long): RegulatedEvidenceSnapshot {
        val current = state.value
        return if (current.generation == generation) current else RegulatedEvidenceSnapshot(generation, emptySet(), emptyList())
    }

    /**
     * record is reached only when isValid41 accepts the response, and the result is false when
     * either check fails.
     */
    fun observeLegacyMode41(generation: Long, rawResponse: String): Boolean =
        isValid41(rawResponse) && record(generation, RegulatedPathObservation(
            RegulatedDiagnosticPath.LEGACY_OBD,
            RegulatedEvidenceSource.VALIDATED_LEGACY_MODE41,
            RegulatedEvidenceConfidence.VALIDATED_RESPONSE
        ))

    fun observeAttributedUds(generation: Long, transaction: UdsTransaction): Boolean {
        // Only OBD_ON_UDS and ZEV_ON_UDS_CAN bindings count, and an unbound transaction returns
        // false.
        val path = transaction.metadata.regulatedBinding?.path
            ?.takeIf { it == RegulatedDiagnosticPath.OBD_ON_UDS || it == RegulatedDiagnosticPath.ZEV_ON_UDS_CAN }
            ?: return false
        // The transaction must belong to the same generation, name a responder and addressing, and
        // end in a positive or negative response.
        if (transaction.metadata.generation != generation || transaction.metadata.responder == null ||
            transaction.metadata.addressing == null ||
            (transaction.result !is UdsResult.Positive && transaction.result !is UdsResult.Negative)) return false
        return record(generation, RegulatedPathObservation(
            path,
            RegulatedEvidenceSource.VALIDATED_ATTRIBUTED_UDS,
            RegulatedEvidenceConfidence.VALIDATED_RESPONSE,
            transaction.metadata.responder
        ))
    }

    private fun record(generation: Long, observation: RegulatedPathObservation): Boolean {
        var accepted = false
        state.update { snapshot ->
            accepted = false
            if (snapshot.generation != generation) snapshot
            else {
                accepted = true
                // Keep one observation per path, source and responder.
                snapshot.copy(
                    observations = (snapshot.observations + observation).distinctBy {
                        Triple(it.path, it.source, it.responder)
                    }
                )
            }
        }
        return accepted
    }
}
