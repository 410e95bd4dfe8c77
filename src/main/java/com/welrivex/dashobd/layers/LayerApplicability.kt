/*
 * Four cases for whether a layer applies: it applies, it doesn't (with detail), it is gated on an
 * evidence requirement, or it is unavailable with a reason.
 */
package com.welrivex.dashobd.layers

sealed interface LayerApplicability {
    data object Applicable : LayerApplicability
    data class NotApplicable(val detail: String) : LayerApplicability
    data class EvidenceGated(val requirement: EvidenceRequirement) : LayerApplicability
    data class Unavailable(
        val reason: LayerPlanReason,
        val detail: String,
        val supersededBy: DiagnosticProviderId? = null,
        val supersededByProviders: Set<DiagnosticProviderId> = emptySet()
    ) : LayerApplicability
}
