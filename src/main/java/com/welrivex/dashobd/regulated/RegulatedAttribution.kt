package com.welrivex.dashobd.regulated

/**
 * What RegulatedSemanticAttributor made of a set of concepts: values are empty unless the binding
 * allows them to be shown.
 */
data class RegulatedAttribution(
    val availability: RegulatedAvailability,
    val outcome: RegulatedSemanticOutcome,
    val values: List<RegulatedSemanticValue>,
)
