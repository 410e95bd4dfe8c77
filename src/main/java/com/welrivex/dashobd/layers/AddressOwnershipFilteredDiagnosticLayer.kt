package com.welrivex.dashobd.layers

/**
 * Filters a delegated discovery layer evidence set with the same transferred
 * address-ownership proof accepted by final dispatch. Empty ownership means
 * engine-scoped ownership, not permission to publish another engine's endpoint.
 */
class AddressOwnershipFilteredDiagnosticLayer(
    private val delegate: DiagnosticLayer,
    private val ownedWorkItems: List<OwnershipWorkItem>,
) : DiagnosticLayer {
    override val descriptor: DiagnosticLayerDescriptor
        get() = delegate.descriptor

    override val providerDescriptor: DiagnosticProviderDescriptor
        get() = delegate.providerDescriptor

    override val route: DiagnosticRouteDescriptor
        get() = delegate.route

    override suspend fun resolve(context: LayerResolutionContext): ResolvedLayerDecision {
        val decision = delegate.resolve(context)
        // Only applicable decisions carry address evidence worth filtering; every other status
        // passes through unchanged.
        if (decision.status != LayerDecisionStatus.RESOLVED_APPLICABLE) return decision
        // An address pair survives only if some owned work item has an equal address, comparing
        // both request and response IDs.
        val addressPairs = decision.addressPairs.filter { pair ->
            ownedWorkItems.any { item -> item.address == pair }
        }
        // With no owned address left, report unavailable instead of an applicable decision with
        // empty evidence.
        if (addressPairs.isEmpty()) {
            return ResolvedLayerDecision.unavailable(LayerPlanReason.SUPERSEDED_BY_PROVIDER)
        }
        // Work items are kept by equality with an owned item, not by address alone.
        val workItems = decision.workItems.filter { it in ownedWorkItems }
        return ResolvedLayerDecision.applicable(addressPairs, workItems)
    }

    /**
     * Execution is not filtered.
     */
    override suspend fun execute(
        context: LayerExecutionContext,
    ): DiagnosticLayerResult = delegate.execute(context)
}
