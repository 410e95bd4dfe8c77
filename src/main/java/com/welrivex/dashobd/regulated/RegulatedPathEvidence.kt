/*
 * Evidence given to path selection: responsive paths, an optional declared path, and a source and
 * confidence that both default to UNSPECIFIED.
 */
package com.welrivex.dashobd.regulated

data class RegulatedPathEvidence(
    val responsivePaths: Set<RegulatedDiagnosticPath>,
    val declaredPath: RegulatedDiagnosticPath?,
    val source: RegulatedEvidenceSource = RegulatedEvidenceSource.UNSPECIFIED,
    val confidence: RegulatedEvidenceConfidence = RegulatedEvidenceConfidence.UNSPECIFIED
)
