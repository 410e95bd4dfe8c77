/*
 * Names where path evidence came from, including a mixed-source marker.
 */
package com.welrivex.dashobd.regulated

enum class RegulatedEvidenceSource {
    UNSPECIFIED,
    SUPPORTED_DISCOVERY_CANDIDATE,
    VALIDATED_LEGACY_MODE41,
    VALIDATED_ATTRIBUTED_UDS,
    MULTIPLE_VALIDATED_RESPONSES
}
