/*
 * Decides which regulated diagnostic path a work key can use and whether that path is supported.
 * select picks the first responsive path in a fixed precedence, while claim checks one requested
 * path. Each result is UNAVAILABLE_TRANSPORT, NOT_YET_MAPPED or SUPPORTED. Only SUPPORTED carries
 * true, and only after the binding lookup for the key and path returns non-null.
 */
package com.welrivex.dashobd.regulated

object RegulatedPathSelector {
    /**
     * Order matters because earlier entries win: responsive {DOIP, LEGACY_OBD} yields LEGACY_OBD.
     */
    private val precedence = listOf(
        RegulatedDiagnosticPath.ZEV_ON_UDS_CAN,
        RegulatedDiagnosticPath.OBD_ON_UDS,
        RegulatedDiagnosticPath.LEGACY_OBD,
        RegulatedDiagnosticPath.DOIP,
    )

    fun select(
        workKey: String,
        evidence: RegulatedPathEvidence,
        metadata: ZenvoLorRegulatedProductMetadata,
    ): RegulatedPathDecision {
        require(workKey.isNotBlank())
        // This is null when no listed path responded.
        val path = precedence.firstOrNull { it in evidence.responsivePaths }
        // If DOIP is picked but the product metadata lacks DoIP support, the pick is refused
        // outright without falling back to another path.
        if (path == RegulatedDiagnosticPath.DOIP && !metadata.doipSupported) {
            return RegulatedPathDecision(RegulatedAvailability.UNAVAILABLE_TRANSPORT, null, false)
        }
        if (path == null) return RegulatedPathDecision(RegulatedAvailability.UNAVAILABLE_TRANSPORT, null, false)
        if (path !in metadata.supportedPaths || ZenvoLorRegulatedBindings.bindingFor(workKey, path) == null) {
            return RegulatedPathDecision(RegulatedAvailability.NOT_YET_MAPPED, path, false)
        }
        return RegulatedPathDecision(RegulatedAvailability.SUPPORTED, path, true)
    }

    fun claim(
        workKey: String,
        requestedPath: RegulatedDiagnosticPath,
        availableTransportPaths: Set<RegulatedDiagnosticPath>,
        metadata: ZenvoLorRegulatedProductMetadata,
    ): RegulatedPathDecision {
        require(workKey.isNotBlank())
        if (requestedPath !in metadata.supportedPaths ||
            (requestedPath == RegulatedDiagnosticPath.DOIP && !metadata.doipSupported) ||
            requestedPath !in availableTransportPaths
        ) {
            return RegulatedPathDecision(RegulatedAvailability.UNAVAILABLE_TRANSPORT, null, false)
        }
        if (ZenvoLorRegulatedBindings.bindingFor(workKey, requestedPath) == null) {
            return RegulatedPathDecision(RegulatedAvailability.NOT_YET_MAPPED, requestedPath, false)
        }
        return RegulatedPathDecision(RegulatedAvailability.SUPPORTED, requestedPath, true)
    }
}
