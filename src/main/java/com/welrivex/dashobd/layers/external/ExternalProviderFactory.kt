/*
 * Turns an out-of-process engine client into a provider registration the layer system can use. It
 * builds one provider descriptor and one layer descriptor from the same providerId, then pairs
 * them with a starting runtime state. The returned registration does not build the discovery layer
 * itself; it holds a lambda that does so on demand. That lambda reuses the shared descriptors and
 * the caller's client.
 */
package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticDataProvenance
import com.welrivex.dashobd.layers.DiagnosticDataSource
import com.welrivex.dashobd.layers.DiagnosticLayerDescriptor
import com.welrivex.dashobd.layers.DiagnosticLayerId
import com.welrivex.dashobd.layers.DiagnosticLayerStage
import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticProviderHealth
import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.DiagnosticProviderImplementationKind
import com.welrivex.dashobd.layers.DiagnosticProviderRegistration
import com.welrivex.dashobd.layers.DiagnosticProviderRuntimeState
import com.welrivex.dashobd.layers.DiagnosticTransportCapability
import com.welrivex.dashobd.layers.LayerApplicability
import com.welrivex.dashobd.layers.LayerBudget
import com.welrivex.dashobd.layers.SupportedVehicleScope

/**
 * Builds the [DiagnosticProviderRegistration] for a provider backed by an out-of-process engine.
 *
 * The descriptor:
 *  - declares [DiagnosticProviderConfidence.UNVERIFIED];
 *  - advertises only [DiagnosticProviderCapability.MODULE_DISCOVERY], no
 *    [DiagnosticProviderCapability.ACTIVE_CONTROL];
 *  - uses [DiagnosticDataProvenance.EXTERNAL] and [DiagnosticTransportCapability.PROVIDER_OWNED_CONNECTION]
 *    (the core does not own the connection);
 *  - starts as [DiagnosticProviderHealth.AVAILABLE] once registered.
 */
public object ExternalProviderFactory {
    /**
     * Register a read-only `MODULE_DISCOVERY` provider backed by [client].
     *
     * The descriptor does NOT advertise [DiagnosticProviderCapability.ACTIVE_CONTROL].
     */
    public fun moduleDiscoveryRegistration(
        providerId: String,
        client: ExternalEngineClient,
        confidence: DiagnosticProviderConfidence = DiagnosticProviderConfidence.OFFLINE_TESTED,
        supportedVehicles: SupportedVehicleScope = SupportedVehicleScope.AllVehicles,
    ): DiagnosticProviderRegistration {
        // The single providerId string names the provider, its data source and its layer, so those
        // three ids always match.
        val id = DiagnosticProviderId(providerId)
        // The capability set holds only MODULE_DISCOVERY. minimumConfidence is fixed at
        // UNVERIFIED, which is separate from the confidence parameter; that parameter goes into
        // the runtime state below and defaults to OFFLINE_TESTED.
        val descriptor = DiagnosticProviderDescriptor(
            id = id,
            implementationKind = DiagnosticProviderImplementationKind.EXTERNAL,
            supportedVehicles = supportedVehicles,
            capabilities = setOf(DiagnosticProviderCapability.MODULE_DISCOVERY),
            dataSource = DiagnosticDataSource(
                id = providerId,
                provenance = DiagnosticDataProvenance.EXTERNAL,
            ),
            requiredTransportCapabilities = setOf(DiagnosticTransportCapability.PROVIDER_OWNED_CONNECTION),
            minimumConfidence = DiagnosticProviderConfidence.UNVERIFIED,
        )
        // The layer is placed at the MANUFACTURER stage with priority Int.MAX_VALUE, and mandatory
        // is false. The budget figures are fixed for every provider this factory builds.
        val layer = DiagnosticLayerDescriptor(
            id = DiagnosticLayerId(providerId),
            stage = DiagnosticLayerStage.MANUFACTURER,
            registryPriority = Int.MAX_VALUE,
            mandatory = false,
            budget = LayerBudget(1_000L, 5_000L, 0L),
            applicability = LayerApplicability.Applicable,
        )
        // Each call of moduleDiscoveryFactory constructs a new
        // ExternalProviderModuleDiscoveryLayer. Every such instance shares the captured
        // descriptor, layer and client, so they all use the same engine client.
        return DiagnosticProviderRegistration(
            layerDescriptor = layer,
            provider = descriptor,
            initialRuntimeState = DiagnosticProviderRuntimeState(
                health = DiagnosticProviderHealth.AVAILABLE,
                confidence = confidence,
            ),
            moduleDiscoveryFactory = {
                ExternalProviderModuleDiscoveryLayer(
                    providerDescriptor = descriptor,
                    descriptor = layer,
                    client = client,
                )
            },
        )
    }
}
