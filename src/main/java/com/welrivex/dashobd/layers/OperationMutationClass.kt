package com.welrivex.dashobd.layers

/** Mutation class of an operation. */
sealed interface OperationMutationClass {
    data object ReadOnly : OperationMutationClass
    data object Mutating : OperationMutationClass
    /** Neither backed by a mutation policy nor known to be read-only. */
    data object Unestablished : OperationMutationClass

    companion object {
        /** A registered mutation policy takes precedence over the read-only registry. */
        fun classify(
            operationId: DiagnosticProviderOperationId,
            registry: MutationPolicyRegistry,
            readOnlyRegistry: ReadOnlyOperationRegistry = ReadOnlyOperationRegistry { false },
        ): OperationMutationClass {
            // Checked first, so an operation with a policy is Mutating even if the read-only
            // registry also lists it.
            registry.policyFor(operationId)?.let { return Mutating }
            if (readOnlyRegistry.isReadOnly(operationId)) return ReadOnly
            // With the default read-only registry, every operation without a policy ends up here.
            return Unestablished
        }
    }
}
