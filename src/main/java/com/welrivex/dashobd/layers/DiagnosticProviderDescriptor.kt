/*
 * Describes a diagnostic provider: the vehicles it supports, its capabilities, its data source and
 * the transport capabilities it needs. Alternate transports, ownership specificity and the
 * baseline flag have defaults.
 */
package com.welrivex.dashobd.layers

data class DiagnosticProviderDescriptor(
    val id: DiagnosticProviderId,
    val implementationKind: DiagnosticProviderImplementationKind,
    val supportedVehicles: SupportedVehicleScope,
    val capabilities: Set<DiagnosticProviderCapability>,
    val dataSource: DiagnosticDataSource,
    val requiredTransportCapabilities: Set<DiagnosticTransportCapability>,
    val alternateTransportCapabilities: Set<DiagnosticTransportCapability> = emptySet(),
    val minimumConfidence: DiagnosticProviderConfidence,
    val ownershipSpecificity: DiagnosticOwnershipSpecificity =
        DiagnosticOwnershipSpecificity.GENERIC_BASELINE,
    val canonicalBaseline: Boolean = false,
) {
    init {
        // Construction throws IllegalArgumentException if canonicalBaseline is true but
        // ownershipSpecificity is anything other than GENERIC_BASELINE. The default values pass
        // this check.
        require(!canonicalBaseline ||
            ownershipSpecificity == DiagnosticOwnershipSpecificity.GENERIC_BASELINE
        ) { "Only a generic-baseline provider may be the canonical baseline." }
    }
}
