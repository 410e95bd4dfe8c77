/*
 * Runs one module fault-code clear by handing a generic destructive-operation engine four lambdas:
 * a before snapshot, the transport clear, an after snapshot built from the result, and an
 * event-recording step. Transport exceptions other than coroutine cancellation become an
 * unverified-send result instead of escaping. The engine's generic outcome is then translated into
 * a module-specific outcome, where only an engine Success carrying Cleared yields Success.
 */
package zenvolor.diagnostic

import zenvolor.snapshot.DiagnosticSnapshot
import java.util.concurrent.CancellationException

/**
 * Orchestrates a single-module fault clearing operation.
 *
 * 1. Validate target
 * 2. Capture before snapshot
 * 3. Call [DestructiveOperationCoordinator.execute] through [ModuleClearTransport]
 * 4. Capture after snapshot
 * 5. Record local event on success only
 * 6. Return typed outcome
 */
class ModuleClearCoordinator(
    private val engine: DestructiveOperationCoordinator<ModuleClearTransport>,
    private val snapshotReader: ModuleClearSnapshotReader,
    private val eventRecorder: ModuleClearEventRecorder,
) {
    /**
     * A target that cannot run returns Blocked at once, so no request is built and no snapshot or
     * transport call happens.
     */
    suspend fun execute(target: ModuleClearTarget): ModuleClearOutcome {
        if (!target.canExecute) return ModuleClearOutcome.Blocked(target.blockedReason)

        // The operation id embeds the module id, so moduleId "abs" gives "module-clear:abs".
        val request = DestructiveOperationRequest(
            "module-clear:${target.moduleId}",
            "Clear ${target.moduleDisplayName} fault codes",
        )

        val outcome = engine.execute(
            request,
            { snapshotReader.captureBefore(target) },
            { transport ->
                try {
                    transport.clearAndVerify()
                } catch (cancellation: CancellationException) {
                    // CancellationException is itself an Exception, so this catch must come first;
                    // otherwise cancelling the coroutine would be reported as a sent but
                    // unverified clear.
                    throw cancellation
                } catch (error: Exception) {
                    // Any other failure is reported as sent but unverified, with a null message
                    // turned into an empty detail.
                    MutationResult.SentButUnverified(error.message.orEmpty())
                }
            },
            { result -> snapshotReader.captureAfter(target, result) },
            { before, result, after ->
                if (result is ModuleClearResult.Cleared) {
                    // A NotCleared result records no event, so only clears that reported Cleared
                    // leave local evidence.
                    eventRecorder.record(target, before, result, after)
                }
            },
        )
        return outcome.toModuleClearOutcome()
    }

    /**
     * Besides Success with Cleared, only Cancelled and CompletedWithoutEvidence without leftover
     * codes keep their own kind; everything else becomes Failed, including an engine Blocked,
     * which maps to ClearNotPerformed unlike the target-level Blocked returned earlier.
     * DurableRecordFailed and ExportFailed both collapse to EventRecordingFailed.
     */
    private fun DestructiveOperationOutcome<DiagnosticSnapshot, ModuleClearResult, DiagnosticSnapshot>.toModuleClearOutcome(): ModuleClearOutcome =
        when (this) {
            is DestructiveOperationOutcome.Success -> when (val r = result) {
                ModuleClearResult.Cleared ->
                    ModuleClearOutcome.Success(before, after)
                is ModuleClearResult.NotCleared ->
                    ModuleClearOutcome.Failed(ModuleClearFailureReason.NotCleared(r.remainingCodes))
            }
            is DestructiveOperationOutcome.CompletedWithoutEvidence -> (result as? ModuleClearResult.NotCleared)?.let {
                // A clear that left codes behind stays Failed even when its evidence is missing.
                ModuleClearOutcome.Failed(ModuleClearFailureReason.NotCleared(it.remainingCodes))
            } ?: ModuleClearOutcome.CompletedWithoutEvidence(
                    when (val r = reason) {
                        is EvidenceFailure.PostEvidenceCaptureFailed -> EvidenceFailureReason.PostClearSnapshotFailed(r.detail)
                        is EvidenceFailure.DurableRecordFailed -> EvidenceFailureReason.EventRecordingFailed(r.detail)
                        is EvidenceFailure.ExportFailed -> EvidenceFailureReason.EventRecordingFailed(r.detail)
                    },
                    before,
                    after,
                )
            is DestructiveOperationOutcome.Failed ->
                ModuleClearOutcome.Failed(
                    when (val r = reason) {
                        is OperationFailure.PreEvidenceUnavailable -> ModuleClearFailureReason.PreClearSnapshotFailed(r.detail)
                        is OperationFailure.NotSent -> ModuleClearFailureReason.ClearNotPerformed(r.reason)
                    },
                )
            is DestructiveOperationOutcome.OutcomeUnknown ->
                ModuleClearOutcome.Failed(ModuleClearFailureReason.OutcomeUnknown(detail))
            DestructiveOperationOutcome.Cancelled ->
                ModuleClearOutcome.Cancelled
            DestructiveOperationOutcome.SessionUnavailable ->
                ModuleClearOutcome.Failed(ModuleClearFailureReason.NoActiveSession)
            is DestructiveOperationOutcome.Blocked ->
                ModuleClearOutcome.Failed(ModuleClearFailureReason.ClearNotPerformed(reason))
        }
}
