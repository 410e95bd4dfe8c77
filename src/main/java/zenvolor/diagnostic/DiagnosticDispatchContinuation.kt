package zenvolor.diagnostic

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element carrying a check that is run before each dispatch attempt.
 */
class DiagnosticDispatchContinuation(
    private val beforeAttempt: () -> Unit,
) : AbstractCoroutineContextElement(Key) {
    /**
     * Whatever the check throws propagates to the caller.
     */
    fun checkBeforeAttempt() = beforeAttempt()

    /**
     * Lets callers read coroutineContext[DiagnosticDispatchContinuation].
     */
    companion object Key : CoroutineContext.Key<DiagnosticDispatchContinuation>
}
