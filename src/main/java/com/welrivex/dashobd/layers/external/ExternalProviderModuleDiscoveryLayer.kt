/*
 * Runs a diagnostic layer that asks an external engine client for its module list and records each
 * reported module as completed in the execution context. Resolve always reports the layer as
 * applicable, so all gating happens in execute, which checks that the client session is open
 * before calling discoverModules. Outcomes map to layer statuses: success gives COMPLETED, a
 * closed session or a PreDispatch outcome gives NETWORK_UNAVAILABLE, and an Ambiguous outcome
 * gives TRANSPORT_LOST.
 */
package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticLayer
import com.welrivex.dashobd.layers.DiagnosticLayerDescriptor
import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.DiagnosticModuleResult
import com.welrivex.dashobd.layers.DiagnosticProviderDescriptor
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.LayerExecutionContext
import com.welrivex.dashobd.layers.LayerOutcomeStatus
import com.welrivex.dashobd.layers.LayerResolutionContext
import com.welrivex.dashobd.layers.ProviderOperationOutcome
import com.welrivex.dashobd.layers.ResolvedLayerDecision

class ExternalProviderModuleDiscoveryLayer(
    override val providerDescriptor: DiagnosticProviderDescriptor,
    override val descriptor: DiagnosticLayerDescriptor,
    private val client: ExternalEngineClient,
) : DiagnosticLayer {
    /**
     * Every route field is a fixed string except the last, which embeds the provider id and so
     * differs from one provider id to another.
     */
    override val route: DiagnosticRouteDescriptor = DiagnosticRouteDescriptor(
        "external",
        "external-engine",
        "external",
        "external",
        "external-provider:${providerDescriptor.id.value}",
    )

    override suspend fun resolve(context: LayerResolutionContext): ResolvedLayerDecision =
        ResolvedLayerDecision.applicable()

    override suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult {
        if (!client.isSessionOpen()) {
            return DiagnosticLayerResult(
                status = LayerOutcomeStatus.NETWORK_UNAVAILABLE,
            )
        }

        return when (val outcome = client.discoverModules()) {
            is ProviderOperationOutcome.Success -> {
                // Modules are recorded one at a time before COMPLETED is returned, so an empty
                // list records nothing but still completes.
                outcome.value.moduleIds.forEach { moduleId ->
                    context.recordCompletedModule(DiagnosticModuleResult(moduleId.value))
                }
                DiagnosticLayerResult(
                    status = LayerOutcomeStatus.COMPLETED,
                )
            }
            is ProviderOperationOutcome.PreDispatch -> DiagnosticLayerResult(
                status = LayerOutcomeStatus.NETWORK_UNAVAILABLE,
            )
            is ProviderOperationOutcome.Ambiguous -> DiagnosticLayerResult(
                status = LayerOutcomeStatus.TRANSPORT_LOST,
            )
        }
    }
}
