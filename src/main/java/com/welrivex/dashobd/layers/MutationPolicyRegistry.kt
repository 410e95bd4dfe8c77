/*
 * Maps an operation id to its mutation policy; MutationFirewall treats null as unregistered.
 */
package com.welrivex.dashobd.layers

interface MutationPolicyRegistry {
    fun policyFor(operationId: DiagnosticProviderOperationId): RegisteredMutationPolicy?
}
