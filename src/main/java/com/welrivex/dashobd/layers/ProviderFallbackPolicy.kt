package com.welrivex.dashobd.layers

object ProviderFallbackPolicy {
    /**
     * A next provider may be attempted only when the failed request is known
     * not to have been dispatched, or when the ambiguous attempt is bound to a
     * non-mutating operation. Mutating or unestablished operations fail closed.
     */
    fun mayTryNextProvider(
        operationId: DiagnosticProviderOperationId,
        registry: MutationPolicyRegistry,
        outcome: ProviderOperationOutcome.Failure,
        readOnlyRegistry: ReadOnlyOperationRegistry = ReadOnlyOperationRegistry { false }
    ): Boolean = when (outcome) {
        is ProviderOperationOutcome.PreDispatch -> true
        is ProviderOperationOutcome.Ambiguous -> when (
            OperationMutationClass.classify(operationId, registry, readOnlyRegistry)
        ) {
            // The default registry answers false for every operation.
            OperationMutationClass.ReadOnly -> true
            // An ambiguous request may already have been applied, so retrying a mutation could
            // repeat it.
            OperationMutationClass.Mutating -> false
            // An unclassified operation is refused like a mutating one.
            OperationMutationClass.Unestablished -> false
        }
    }
}
