/*
 * Works out which transport capabilities a diagnostic provider still lacks and turns a provider
 * applicability verdict into a layer applicability with a reason code and readable detail. The
 * capability check returns an empty set once any alternate capability is available; otherwise it
 * returns the required set minus the available set.
 */
package com.welrivex.dashobd.layers

/**
 * Transport capabilities this provider still lacks. Any single available alternate capability
 * satisfies the whole transport requirement.
 */
fun DiagnosticProviderDescriptor.missingTransportCapabilities(
    available: Set<DiagnosticTransportCapability>,
): Set<DiagnosticTransportCapability> =
    if (alternateTransportCapabilities.any { it in available }) emptySet()
    else requiredTransportCapabilities - available

/**
 * Each verdict case yields one layer result, and most cases fill the detail text from the case's
 * own fields. For missing transport capabilities, the names are sorted alphabetically before being
 * joined with comma and space, so the message reads the same whatever the set's iteration order.
 */
fun DiagnosticProviderApplicability.toLayerApplicability(): LayerApplicability = when (this) {
    // Applicable carries no reason or detail.
    DiagnosticProviderApplicability.Applicable -> LayerApplicability.Applicable
    is DiagnosticProviderApplicability.IdentityInsufficient ->
        LayerApplicability.Unavailable(LayerPlanReason.IDENTITY_INSUFFICIENT, detail)
    is DiagnosticProviderApplicability.DiagnosticDataUnavailable ->
        LayerApplicability.Unavailable(
            LayerPlanReason.DIAGNOSTIC_DATA_UNAVAILABLE,
            "Diagnostic data source $dataSourceId is unavailable.",
        )
    is DiagnosticProviderApplicability.TransportUnavailable ->
        LayerApplicability.Unavailable(
            LayerPlanReason.TRANSPORT_UNAVAILABLE,
            "Missing transport capabilities: ${missingCapabilities.sortedBy { it.name }.joinToString()}.",
        )
    is DiagnosticProviderApplicability.UnsupportedVehicle ->
        LayerApplicability.Unavailable(
            LayerPlanReason.UNSUPPORTED_VEHICLE,
            "Provider supports $supportedScope.",
        )
    is DiagnosticProviderApplicability.ProviderUnavailable ->
        LayerApplicability.Unavailable(
            LayerPlanReason.PROVIDER_UNAVAILABLE,
            "Provider health is ${health.name}.",
        )
    is DiagnosticProviderApplicability.ConfidenceInsufficient ->
        LayerApplicability.Unavailable(
            LayerPlanReason.CONFIDENCE_INSUFFICIENT,
            "Provider confidence ${actual.name} is below required ${required.name}.",
        )
    is DiagnosticProviderApplicability.ExecutableUnavailable ->
        LayerApplicability.Unavailable(LayerPlanReason.EXECUTABLE_UNAVAILABLE, detail)
    is DiagnosticProviderApplicability.LayerUnavailable ->
        if (reason == LayerPlanReason.NOT_APPLICABLE) {
            // A forwarded NOT_APPLICABLE reason becomes NotApplicable instead of Unavailable, so
            // this branch never builds Unavailable with that reason.
            LayerApplicability.NotApplicable(detail)
        } else {
            // Any other forwarded reason passes through unchanged along with its detail.
            LayerApplicability.Unavailable(reason, detail)
        }
    is DiagnosticProviderApplicability.SupersededByProvider ->
        LayerApplicability.Unavailable(
            LayerPlanReason.SUPERSEDED_BY_PROVIDER,
            detail,
            winningProviderId,
        )
}
