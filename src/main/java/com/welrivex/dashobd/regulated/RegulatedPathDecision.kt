/*
 * Outcome of path choice: availability, owning path, and whether dispatch is allowed.
 */
package com.welrivex.dashobd.regulated

data class RegulatedPathDecision(
    val availability: RegulatedAvailability,
    val owner: RegulatedDiagnosticPath?,
    val dispatchAllowed: Boolean
)
