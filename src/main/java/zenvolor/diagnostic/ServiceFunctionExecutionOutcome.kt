package zenvolor.diagnostic

/**
 * Execution semantics.
 *
 * Omission is not evidence of failure. Only a received NRC/refusal can be
 * [Blocked]; timeouts, USB disconnects, write failures, protocol errors, and
 * ambiguous ECU responses remain [OutcomeUnknown].
 */
sealed interface ServiceFunctionExecutionOutcome {
    /** Positive command confirmation completed after the execution write. */
    data object Success : ServiceFunctionExecutionOutcome

    /** Valid negative response received and confirmed by identifier/SID. */
    data class Blocked(
        val reason: ServiceFunctionExecutionBlock
    ) : ServiceFunctionExecutionOutcome

    /** No response, timeout, malformed, or USB error can mean success, blocking, or no effect. */
    data class OutcomeUnknown(
        val detail: String
    ) : ServiceFunctionExecutionOutcome

    /** The plan or confirmation preconditions changed before transmission. */
    data object StaleConfirmation : ServiceFunctionExecutionOutcome

    /** The execution request was never queued for the adapter. */
    data class NotSent(
        val reason: String
    ) : ServiceFunctionExecutionOutcome
}
