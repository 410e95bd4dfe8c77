/*
 * Runs one guarded destructive operation at a time on an exclusively borrowed session. A call is
 * rejected if another is in flight, then asked of the guard, then carried out in order: capture
 * before-evidence, perform the mutation under a timeout, capture after-evidence, and record all
 * three. The state flow moves from Idle to Running, then Finishing, and back to Idle, so observers
 * can see when cancellation stops being honoured. Once before-evidence exists, the mutation runs
 * non-cancellably, and interruption from then on reports OutcomeUnknown rather than Cancelled.
 */
package zenvolor.diagnostic

import zenvolor.bt.BorrowResult

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DestructiveOperationCoordinator<Session : Any>(
    private val sessionBorrower: DiagnosticSessionBorrower<Session>,
    private val safetyGuard: DestructiveOperationGuard,
    private val operationTimeoutMs: Long = DEFAULT_OPERATION_TIMEOUT_MS,
) {
    /**
     * Busy flag for this instance; it is set only by the compareAndSet at entry and cleared only
     * in the outer finally.
     */
    private val running = AtomicBoolean(false)
    private val _state = MutableStateFlow<OperationExecutionState>(OperationExecutionState.Idle)
    val state: StateFlow<OperationExecutionState> = _state.asStateFlow()

    suspend fun <Before, Result, After> execute(
        request: DestructiveOperationRequest,
        captureBefore: suspend () -> Before,
        perform: suspend (Session) -> MutationResult<Result>,
        captureAfter: suspend (Result) -> After,
        record: suspend (Before, Result, After) -> Unit,
    ): DestructiveOperationOutcome<Before, Result, After> {
        // The check and the claim happen as one atomic step, so a concurrent caller gets Blocked.
        // It returns before the try, so it never clears the flag held by the running call.
        if (!running.compareAndSet(false, true)) {
            return DestructiveOperationOutcome.Blocked(OPERATION_ALREADY_RUNNING)
        }
        try {
            // A guard refusal returns while the state is still Idle; the outer finally still
            // releases the busy flag.
            when (val decision = safetyGuard.evaluate(request)) {
                is GuardDecision.Blocked -> return DestructiveOperationOutcome.Blocked(decision.reason)
                GuardDecision.Approved -> Unit
            }

            // Read by the cancellation handler to choose between Cancelled and OutcomeUnknown.
            var dispatchPossible = false
            _state.value = OperationExecutionState.Running(request.operationName, cancellationAllowed = true)
            return try {
                when (
                    val borrowed = sessionBorrower.withExclusiveSession<DestructiveOperationOutcome<Before, Result, After>> { session ->
                        val before = try {
                            // If before-evidence cannot be captured, perform is never called, so a
                            // plain Failed is accurate. Cancellation is rethrown so the outer
                            // handler reports Cancelled.
                            captureBefore()
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Exception) {
                            return@withExclusiveSession DestructiveOperationOutcome.Failed(
                                OperationFailure.PreEvidenceUnavailable(cause.message.orEmpty()),
                            )
                        }

                        // Set before the state change and the mutation, so any cancellation
                        // reaching the outer handler from here on is treated as possibly
                        // transmitted.
                        dispatchPossible = true
                        _state.value = OperationExecutionState.Running(request.operationName, cancellationAllowed = false)
                        // Once the mutation may have been sent, it runs to completion regardless of cancellation.
                        withContext<DestructiveOperationOutcome<Before, Result, After>>(NonCancellable) {
                            val mutation = try {
                                // The timeout still fires inside NonCancellable because it sets
                                // its own deadline. TimeoutCancellationException is a
                                // CancellationException, so its catch must stay above the general
                                // one or timeouts would escape as cancellation.
                                withTimeout(operationTimeoutMs) { perform(session) }
                            } catch (cause: TimeoutCancellationException) {
                                return@withContext DestructiveOperationOutcome.OutcomeUnknown(
                                    "Operation timed out before its result could be verified.",
                                )
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (cause: Exception) {
                                return@withContext DestructiveOperationOutcome.OutcomeUnknown(cause.message.orEmpty())
                            }

                            // Only SentAndVerified goes on to after-evidence. NotSent is a
                            // definite failure, and SentButUnverified leaves the device state
                            // unknown.
                            when (mutation) {
                                is MutationResult.NotSent -> DestructiveOperationOutcome.Failed(
                                    OperationFailure.NotSent(mutation.reason),
                                )
                                is MutationResult.SentButUnverified -> DestructiveOperationOutcome.OutcomeUnknown(mutation.reason)
                                is MutationResult.SentAndVerified -> {
                                    val operationResult = mutation.value
                                    _state.value = OperationExecutionState.Finishing(request.operationName)
                                    // The mutation has already taken effect, so a failure here
                                    // still returns the result, as CompletedWithoutEvidence with
                                    // only the before-evidence.
                                    val after = try {
                                        captureAfter(operationResult)
                                    } catch (cause: CancellationException) {
                                        throw cause
                                    } catch (cause: Exception) {
                                        return@withContext DestructiveOperationOutcome.CompletedWithoutEvidence<Before, Result, After>(
                                            result = operationResult,
                                            reason = EvidenceFailure.PostEvidenceCaptureFailed(cause.message.orEmpty()),
                                            before = before,
                                        )
                                    }

                                    // A record failure also keeps the result, and unlike the
                                    // branch above it includes the after-evidence.
                                    try {
                                        record(before, operationResult, after)
                                    } catch (cause: CancellationException) {
                                        throw cause
                                    } catch (cause: Exception) {
                                        return@withContext DestructiveOperationOutcome.CompletedWithoutEvidence(
                                            result = operationResult,
                                            reason = EvidenceFailure.DurableRecordFailed(cause.message.orEmpty()),
                                            before = before,
                                            after = after,
                                        )
                                    }

                                    DestructiveOperationOutcome.Success(
                                        before = before,
                                        result = operationResult,
                                        after = after,
                                    )
                                }
                            }
                        }
                    }
                ) {
                    is BorrowResult.Success -> borrowed.value
                    // A session that could not be borrowed maps to SessionUnavailable.
                    BorrowResult.Unavailable -> DestructiveOperationOutcome.SessionUnavailable
                }
            } catch (cause: CancellationException) {
                // Example: cancelled during captureBefore, the flag is false and the result is
                // Cancelled. Cancelled after the flag is set, the result is OutcomeUnknown even if
                // the mutation finished, because its outcome is lost.
                if (dispatchPossible) {
                    DestructiveOperationOutcome.OutcomeUnknown("Operation was interrupted after it may have transmitted.")
                } else {
                    DestructiveOperationOutcome.Cancelled
                }
            } finally {
                // Idle is restored on every path past the guard, including cancellation and
                // rethrown errors.
                _state.value = OperationExecutionState.Idle
            }
        } finally {
            running.set(false)
        }
    }

    companion object {
        const val OPERATION_ALREADY_RUNNING = "Another destructive operation is already running."
        /**
         * This limit applies only to perform, not to evidence capture or recording.
         */
        const val DEFAULT_OPERATION_TIMEOUT_MS = 15_000L
    }
}
