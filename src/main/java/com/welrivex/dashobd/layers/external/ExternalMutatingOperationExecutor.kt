package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.MutationAuthorization
import com.welrivex.dashobd.layers.MutationFirewall
import com.welrivex.dashobd.layers.MutationPolicyRegistry
import kotlin.time.Duration

/**
 * Authorization-gated execution of external MUTATING operations.
 *
 * A mutating external operation is only dispatched after
 * `MutationFirewall.authorize(...)` against the mutation-policy registry,
 * performed fresh on every attempt.
 */
class ExternalMutatingOperationExecutor(
    private val client: ExternalEngineClient,
    private val registry: MutationPolicyRegistry,
) {

    /**
     * Authorize the operation against the registry and, only when
     * [MutationAuthorization.Authorized], send it to the client with the
     * caller-provided deadline.
     *
     * A denial is represented before any dispatch, so the client never
     * receives the operation.
     */
    suspend fun execute(
        operationId: DiagnosticProviderOperationId,
        deadline: ExternalDeadlineMs = ExternalEngineClient.DEFAULT_DEADLINE,
    ): ExternalExecuteAttempt = when (
        val authorization = MutationFirewall.authorize(operationId, registry)
    ) {
        // Authorization is recomputed on each call and never cached, so a registry change applies
        // from the next attempt. The `when` has no else branch, so a new authorization outcome
        // fails compilation until handled. Exceptions from the client propagate unchanged rather
        // than becoming a denial.
        MutationAuthorization.Authorized ->
            ExternalExecuteAttempt.Ran(client.executeOperation(operationId.value, deadline))
        is MutationAuthorization.Denied ->
            ExternalExecuteAttempt.DeniedBeforeDispatch(authorization.reason)
    }
}
