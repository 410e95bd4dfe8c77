/*
 * Names how well evidence backs a path: unset, candidate, or validated.
 */
package com.welrivex.dashobd.regulated

enum class RegulatedEvidenceConfidence {
    UNSPECIFIED,
    DISCOVERY_CANDIDATE,
    VALIDATED_RESPONSE
}
