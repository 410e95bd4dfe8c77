/*
 * Holds the registered operations keyed by id, the EDIABAS job bindings and the ids of built-in
 * final bindings. It answers the firewall's lookups and serves as both the mutation-policy and the
 * read-only registry. Derived views are computed from the map on each call. withAdditional returns
 * a new registry and leaves this one unchanged.
 */
package com.welrivex.dashobd.layers

class CommandPolicyRegistry(
    operations: Collection<RegisteredCommandOperation>,
    private val ediabasBindings: List<RegisteredEdiabasCommandBinding>,
    private val builtInFinalBindings: Set<DiagnosticProviderOperationId>,
) : MutationPolicyRegistry,
    ReadOnlyOperationRegistry {
    /**
     * If ids repeat, associateBy keeps the last operation given for that id.
     */
    private val operationsById =
        operations.associateBy {
            it.operationId
        }

    /**
     * A fresh list is built on every access, in the map's insertion order.
     */
    val operations: List<RegisteredCommandOperation>
        get() = operationsById.values.toList()

    fun operation(operationId: DiagnosticProviderOperationId): RegisteredCommandOperation? =
        operationsById[operationId]

    /**
     * singleOrNull gives null when no binding matches or when more than one does, so an ambiguous
     * job is treated as unregistered.
     */
    internal fun ediabasOperation(request: FinalPhysicalRequest.EdiabasJob): DiagnosticProviderOperationId? =
        ediabasBindings
            .singleOrNull { it.matches(request) }
            ?.operationId

    /**
     * A policy is produced when MUTATION or CONTROL appears anywhere among an operation's classes.
     * Read-only and unknown ids get null.
     */
    override fun policyFor(operationId: DiagnosticProviderOperationId): RegisteredMutationPolicy? {
        val operation = operationsById[operationId] ?: return null
        val hasMutation =
            operation.safetyClasses.any {
                it == CommandSafetyClass.MUTATION || it == CommandSafetyClass.CONTROL
            }
        return if (hasMutation) {
            RegisteredMutationPolicy(
                operationId = operationId,
                requiredCoverage = operation.requiredCoverage,
                isStandardizedGenericOperation = operation.isStandardizedGenericOperation,
            )
        } else {
            null
        }
    }

    /**
     * True when READ_ONLY appears among the classes, even alongside others; an unregistered id
     * gives false.
     */
    override fun isReadOnly(operationId: DiagnosticProviderOperationId): Boolean {
        val operation = operationsById[operationId]
        return operation?.safetyClasses?.contains(CommandSafetyClass.READ_ONLY) == true
    }

    /**
     * An id counts as bound if it is built in or if at least one EDIABAS binding targets it.
     */
    fun hasFinalBinding(operationId: DiagnosticProviderOperationId): Boolean {
        if (operationId in builtInFinalBindings) return true
        return ediabasBindings.any { it.operationId == operationId }
    }

    fun withAdditional(
        operations: Collection<RegisteredCommandOperation> = emptyList(),
        ediabasBindings: Collection<RegisteredEdiabasCommandBinding> = emptyList(),
    ): CommandPolicyRegistry {
        val operationIds =
            operations
                .associateBy { it.operationId }
        // New operations replace existing ones with the same id and are placed after the kept
        // ones. For example, [A, B] merged with [B'] becomes [A, B'].
        val mergedOperations =
            this.operations
                .filterNot { it.operationId in operationIds } +
                operationIds.values
        val bindingIds =
            ediabasBindings
                .mapTo(mutableSetOf()) { it.operationId }
        // Replacement works per operation id: one new binding for an id drops every existing
        // binding for that id.
        val mergedBindings =
            this.ediabasBindings.filterNot {
                it.operationId in bindingIds
            } + ediabasBindings

        return CommandPolicyRegistry(mergedOperations, mergedBindings, builtInFinalBindings)
    }
}
