/*
 * Holds one generation's discovery candidates and recorded observations, and turns them into
 * evidence for path selection.
 */
package com.welrivex.dashobd.regulated

data class RegulatedEvidenceSnapshot(
    val generation: Long,
    val discoveryCandidates: Set<RegulatedDiagnosticPath>,
    val observations: List<RegulatedPathObservation>
) {
    /**
     * This keeps the paths in the order first observed, with duplicate paths collapsed.
     */
    val observedResponsivePaths: Set<RegulatedDiagnosticPath> = observations.mapTo(linkedSetOf()) { it.path }

    fun selectionEvidence(): RegulatedPathEvidence {
        // With no observations, the configured candidates stand in as unvalidated evidence.
        if (observedResponsivePaths.isEmpty()) {
            return RegulatedPathEvidence(
                responsivePaths = discoveryCandidates,
                declaredPath = null,
                source = RegulatedEvidenceSource.SUPPORTED_DISCOVERY_CANDIDATE,
                confidence = RegulatedEvidenceConfidence.DISCOVERY_CANDIDATE
            )
        }
        // One legacy Mode 41 observation plus one UDS observation gives two sources and so
        // MULTIPLE_VALIDATED_RESPONSES, while two UDS observations from different responders give
        // VALIDATED_ATTRIBUTED_UDS.
        val source = observations.map { it.source }.distinct().singleOrNull()
            ?: RegulatedEvidenceSource.MULTIPLE_VALIDATED_RESPONSES
        return RegulatedPathEvidence(
            responsivePaths = observedResponsivePaths,
            declaredPath = null,
            source = source,
            confidence = RegulatedEvidenceConfidence.VALIDATED_RESPONSE
        )
    }
}
