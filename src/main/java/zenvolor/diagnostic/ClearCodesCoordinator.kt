/*
 * Runs a trouble-code clear through a generic destructive-operation engine and turns its result
 * into a ClearCodesOutcome. execute passes the engine four steps: a pre-clear snapshot, the
 * transport's clear-and-verify, a post-clear snapshot, and an event record that is written only
 * for a confirmed clear. retryEvidence picks up a CompletedWithoutEvidence outcome and finishes
 * the missing snapshot and record without touching the transport. Both paths rethrow coroutine
 * cancellation and report other failures as values.
 */
package zenvolor.diagnostic

import zenvolor.obd.Mode04ClearResult
import zenvolor.snapshot.DiagnosticSnapshot
import java.util.concurrent.CancellationException

public class ClearCodesCoordinator(
    private val engine: DestructiveOperationCoordinator<ClearCodesTransport>,
    private val snapshotReader: ClearCodesSnapshotReader,
    private val eventRecorder: ClearCodesEventRecorder
) {

    /**
     * The engine decides when each lambda runs and receives the transport itself; this method only
     * supplies the steps and then translates the engine's generic outcome through
     * toClearCodesOutcome.
     */
    public suspend fun execute(): ClearCodesOutcome = engine.execute(
        request = DestructiveOperationRequest(
            operationId = "clear-codes",
            operationName = "Clear diagnostic trouble codes"
        ),
        captureBefore = { snapshotReader.captureBefore() },
        perform = { transport -> transport.clearAndVerify() },
        captureAfter = { clearResult -> snapshotReader.captureAfter(clearResult) },
        record = { before, clearResult, after ->
            // Only record a clear event when the ECU actually cleared.
            when (clearResult) {
                is Mode04ClearResult.Cleared ->
                    eventRecorder.record(before, clearResult, after)
                is Mode04ClearResult.Failed -> Unit
            }
        }
    ).toClearCodesOutcome()

    /**
     * Retries the missing post-clear snapshot and durable event recording
     * after the ECU already completed a clear. Does not re-enter [execute] or
     * send another clear attempt.
     */
    public suspend fun retryEvidence(
        pending: ClearCodesOutcome.CompletedWithoutEvidence
    ): ClearCodesOutcome {
        // A pending outcome with no pre-clear snapshot is returned unchanged, because an event
        // cannot be recorded without one.
        val before = pending.before ?: return pending

        // An after snapshot kept from an earlier attempt is reused. Otherwise a new one is taken
        // with Cleared, since reaching this state means the ECU already cleared.
        val after = pending.after ?: try {
            snapshotReader.captureAfter(Mode04ClearResult.Cleared)
        } catch (cancellation: CancellationException) {
            // CancellationException is a subclass of Exception, so it must be caught first and
            // rethrown. Otherwise cancelling the coroutine would be reported as a snapshot
            // failure.
            throw cancellation
        } catch (failure: Exception) {
            // After stays null here, so the next retry tries the snapshot again. A null exception
            // message becomes an empty detail string.
            return ClearCodesOutcome.CompletedWithoutEvidence(
                reason = EvidenceFailureReason.PostClearSnapshotFailed(
                    failure.message.orEmpty()
                ),
                before = before
            )
        }

        return try {
            // Success is built only if record returns normally, which fits the recorder's rule
            // that the write is durable before it returns.
            eventRecorder.record(before, Mode04ClearResult.Cleared, after)
            ClearCodesOutcome.Success(before = before, after = after)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            // The fresh after snapshot is kept in the result, so a later retry can skip the
            // snapshot and redo only the recording.
            ClearCodesOutcome.CompletedWithoutEvidence(
                reason = EvidenceFailureReason.EventRecordingFailed(
                    failure.message.orEmpty()
                ),
                before = before,
                after = after
            )
        }
    }

    /**
     * Every engine outcome is mapped to Success, Failed, CompletedWithoutEvidence or Cancelled. A
     * verify that still finds codes becomes ClearNotVerified with the remaining codes. NotSent
     * becomes ClearNotVerified with an empty list. ExportFailed is reported as
     * EventRecordingFailed. Blocked and OutcomeUnknown both become OutcomeUnknown.
     */
    private fun DestructiveOperationOutcome<
        DiagnosticSnapshot,
        Mode04ClearResult,
        DiagnosticSnapshot
    >.toClearCodesOutcome(): ClearCodesOutcome = when (this) {
        is DestructiveOperationOutcome.Success ->
            when (result) {
                // Cleared is matched by value rather than with is, because it carries no data,
                // unlike Failed.
                Mode04ClearResult.Cleared -> ClearCodesOutcome.Success(
                    before = before,
                    after = after
                )

                is Mode04ClearResult.Failed -> ClearCodesOutcome.Failed(
                    ClearFailureReason.ClearNotVerified(
                        remainingCodes = result.remainingCodes
                    )
                )
            }

        is DestructiveOperationOutcome.CompletedWithoutEvidence -> (result as? Mode04ClearResult.Failed)?.let {
            // A clear that left codes behind stays Failed even when its evidence is missing.
            ClearCodesOutcome.Failed(ClearFailureReason.ClearNotVerified(remainingCodes = it.remainingCodes))
        } ?: ClearCodesOutcome.CompletedWithoutEvidence(
                reason = when (val evidenceReason = reason) {
                    is EvidenceFailure.PostEvidenceCaptureFailed ->
                        EvidenceFailureReason.PostClearSnapshotFailed(
                            evidenceReason.detail
                        )
                    is EvidenceFailure.DurableRecordFailed ->
                        EvidenceFailureReason.EventRecordingFailed(
                            evidenceReason.detail
                        )
                    is EvidenceFailure.ExportFailed ->
                        EvidenceFailureReason.EventRecordingFailed(
                            evidenceReason.detail
                        )
                },
                before = before,
                after = after
            )

        is DestructiveOperationOutcome.Failed -> when (reason) {
            is OperationFailure.PreEvidenceUnavailable ->
                ClearCodesOutcome.Failed(
                    ClearFailureReason.PreClearSnapshotFailed(
                        detail = reason.detail
                    )
                )
            is OperationFailure.NotSent -> ClearCodesOutcome.Failed(
                ClearFailureReason.ClearNotVerified(emptyList())
            )
        }

        is DestructiveOperationOutcome.OutcomeUnknown ->
            ClearCodesOutcome.Failed(
                ClearFailureReason.OutcomeUnknown(detail)
            )

        DestructiveOperationOutcome.Cancelled ->
            ClearCodesOutcome.Cancelled

        // A missing session is reported as NoActiveSession.
        DestructiveOperationOutcome.SessionUnavailable ->
            ClearCodesOutcome.Failed(
                ClearFailureReason.NoActiveSession
            )

        is DestructiveOperationOutcome.Blocked ->
            ClearCodesOutcome.Failed(
                ClearFailureReason.OutcomeUnknown(reason)
            )
    }
}
