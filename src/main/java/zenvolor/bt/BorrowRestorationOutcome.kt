package zenvolor.bt

import kotlinx.coroutines.Deferred

/**
 * Typed outcome of restoring the route after a borrow. Builds on the shared
 * [ReconnectRecoveryOutcome] and adds a skipped-teardown case.
 */
sealed interface BorrowRestorationOutcome {
    /**
     * Default restoration for a Success built without one; it is the only case that carries no
     * extra data besides SkippedTeardown.
     */
    data object Normal : BorrowRestorationOutcome

    /** The route was not restored; [outcome] completes when the reconnect finishes. */
    data class RecoveringViaReconnect(
        val failedStage: RouteRestoreStage,
        val outcome: Deferred<ReconnectRecoveryOutcome>,
    ) : BorrowRestorationOutcome

    /** Teardown was skipped; no reconnect needed. */
    data object SkippedTeardown : BorrowRestorationOutcome

    /** Restoration failed at [stage] for the given [reason]. */
    data class Failed(val stage: RouteRestoreStage, val reason: String) : BorrowRestorationOutcome
}
