/*
 * Turns concept names into semantic values tagged with one source. This happens only when a
 * binding exists and its provenance allows redistribution; otherwise the result is NOT_YET_MAPPED
 * with no values.
 */
package com.welrivex.dashobd.regulated

object RegulatedSemanticAttributor {
    fun attribute(concepts: List<String>, binding: RegulatedBinding?, source: RegulatedSource): RegulatedAttribution {
        if (binding == null || !binding.provenance.redistributionAllowed) {
            return RegulatedAttribution(
                RegulatedAvailability.NOT_YET_MAPPED,
                RegulatedSemanticOutcome.NOT_YET_MAPPED,
                emptyList(),
            )
        }
        return RegulatedAttribution(
            RegulatedAvailability.SUPPORTED,
            RegulatedSemanticOutcome.POSITIVE,
            concepts.map { RegulatedSemanticValue(it, source) },
        )
    }
}
