/*
 * Represents the result of checking whether a diagnostic provider can be used: one success case
 * plus failure cases, each holding the values that explain the rejection.
 */
package com.welrivex.dashobd.layers

/**
 * Being sealed, a when over this type can be exhaustive without an else branch, so adding a case
 * makes every such when fail to compile until it handles the new case.
 */
sealed interface DiagnosticProviderApplicability {
    data object Applicable : DiagnosticProviderApplicability

    /**
     * Keeps both levels so a caller can report how far the provider falls short.
     */
    data class ConfidenceInsufficient(
        val actual: DiagnosticProviderConfidence,
        val required: DiagnosticProviderConfidence
    ) : DiagnosticProviderApplicability

    data class ProviderUnavailable(
        val health: DiagnosticProviderHealth
    ) : DiagnosticProviderApplicability

    data class TransportUnavailable(
        val missingCapabilities: Set<DiagnosticTransportCapability>
    ) : DiagnosticProviderApplicability

    data class IdentityInsufficient(
        val detail: String
    ) : DiagnosticProviderApplicability

    data class UnsupportedVehicle(
        val supportedScope: String
    ) : DiagnosticProviderApplicability

    data class DiagnosticDataUnavailable(
        val dataSourceId: String
    ) : DiagnosticProviderApplicability

    data class LayerUnavailable(
        val reason: LayerPlanReason,
        val detail: String
    ) : DiagnosticProviderApplicability

    /**
     * Callers may pass only the capability; detail then falls back to the generic message.
     */
    data class ExecutableUnavailable(
        val capability: DiagnosticProviderCapability,
        val detail: String = "No executable is registered for the requested capability."
    ) : DiagnosticProviderApplicability

    /**
     * Records which provider was chosen instead.
     */
    data class SupersededByProvider(
        val winningProviderId: DiagnosticProviderId,
        val detail: String
    ) : DiagnosticProviderApplicability
}
