package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.MutationDenialReason
import com.welrivex.dashobd.layers.ProviderOperationOutcome

/**
 * The outcome of an external execute attempt: either it was denied before
 * dispatch, or it ran and produced a [ProviderOperationOutcome].
 */
sealed interface ExternalExecuteAttempt {
    /** The attempt was denied before dispatch. */
    data class DeniedBeforeDispatch(
        val reason: MutationDenialReason,
    ) : ExternalExecuteAttempt

    /** The execute operation ran and produced an outcome. */
    data class Ran(
        val outcome: ProviderOperationOutcome<ExternalExecuteOperationResult>,
    ) : ExternalExecuteAttempt
}
