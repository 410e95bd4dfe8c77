/*
 * One recorded responsive path, optionally tied to the responder that answered.
 */
package com.welrivex.dashobd.regulated

data class RegulatedPathObservation(
    val path: RegulatedDiagnosticPath,
    val source: RegulatedEvidenceSource,
    val confidence: RegulatedEvidenceConfidence,
    val responder: String? = null
)
