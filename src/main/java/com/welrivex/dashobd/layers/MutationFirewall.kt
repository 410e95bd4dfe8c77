/*
 * Decides whether an operation may mutate by looking up its policy in the supplied registry and
 * checking that policy's executable flag.
 */
package com.welrivex.dashobd.layers

object MutationFirewall {
    fun authorize(operationId: DiagnosticProviderOperationId, registry: MutationPolicyRegistry): MutationAuthorization {
        // A missing policy returns UNREGISTERED at once, so the executable check never runs.
        val policy = registry.policyFor(operationId)
            ?: return MutationAuthorization.Denied(MutationDenialReason.UNREGISTERED)

        return if (policy.isExecutable) {
            MutationAuthorization.Authorized
        } else {
            MutationAuthorization.Denied(MutationDenialReason.COVERAGE_NOT_EXECUTABLE)
        }
    }
}
