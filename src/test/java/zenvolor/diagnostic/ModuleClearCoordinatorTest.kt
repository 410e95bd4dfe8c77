/*
 * Runs `ModuleClearCoordinator` and `ClearCodesCoordinator` through
 * `DestructiveOperationCoordinator`, using session borrowers, guards and snapshot readers defined
 * in the test. It checks the outcome that each refusal or failed verification produces. The
 * `coordinator` helper wraps an `Ops` in `VerifyingModuleClearTransport` inside a borrower that
 * either runs the block or returns `Unavailable`. Every result handed to the event callback is
 * collected in `events`. Because `Ops` counts its clear calls, the tests can show that a refusal
 * never reached the module. JUnit creates a new instance for each test method, so `events` and
 * `afterSnapshotFails` start fresh in each one.
 */
package zenvolor.diagnostic

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import zenvolor.bt.BorrowResult
import zenvolor.obd.Mode04ClearResult
import zenvolor.snapshot.DiagnosticSnapshot

/** Module clear refusal paths: nothing is sent or recorded unless the module is cleared and verified. */
class ModuleClearCoordinatorTest {

    /**
     * clear is always accepted and counted, and reread always returns the given codes as a valid
     * re-read, so only an empty remaining list lets the module count as cleared.
     */
    private class Ops(private val remaining: List<String>) : ModuleClearOps {
        var clears = 0
        override suspend fun clear(): ClearAck = ClearAck.Accepted.also { clears++ }
        override suspend fun reread(): ModuleReread = ModuleReread.Valid(remaining)
    }

    /**
     * When set, captureAfter throws, so the snapshot taken after the clear fails.
     */
    private var afterSnapshotFails = false
    private val snapshots = object : ModuleClearSnapshotReader {
        override fun captureBefore(target: ModuleClearTarget) = DiagnosticSnapshot("before", 1L, "test")
        override fun captureAfter(target: ModuleClearTarget, result: ModuleClearResult) =
            if (afterSnapshotFails) error("ECU went quiet") else DiagnosticSnapshot("after", 2L, "test")
    }
    /**
     * Collects each result the coordinator passes to its event callback; an empty list means
     * nothing was recorded.
     */
    private val events = mutableListOf<ModuleClearResult>()
    private val target = ModuleClearTarget("7E0", "Engine", canExecute = true)

    /**
     * guard defaults to Approved and available to true, so each call changes only the one refusal
     * condition under test.
     */
    private fun coordinator(ops: Ops, guard: GuardDecision = GuardDecision.Approved, available: Boolean = true) =
        ModuleClearCoordinator(
            DestructiveOperationCoordinator(
                object : DiagnosticSessionBorrower<ModuleClearTransport> {
                    override suspend fun <T> withExclusiveSession(block: suspend (ModuleClearTransport) -> T): BorrowResult<T> =
                        if (available) BorrowResult.Success(block(VerifyingModuleClearTransport(ops))) else BorrowResult.Unavailable
                },
                object : DestructiveOperationGuard {
                    override fun evaluate(request: DestructiveOperationRequest) = guard
                },
            ),
            snapshots,
        ) { _, _, result, _ -> events += result }

    @Test
    fun clearIsRefusedOrReportedFailedWithoutEvent() = runBlocking {
        val ops = Ops(remaining = listOf("P0301"))
        // The expected reason comes from a different target's blockedReason, so the reason must
        // not depend on the module's address or name.
        assertEquals(ModuleClearOutcome.Blocked(ModuleClearTarget("x", "x").blockedReason),
            coordinator(ops).execute(target.copy(canExecute = false)))
        // A guard refusal maps to ClearNotPerformed and carries the guard's own text.
        assertEquals(ModuleClearOutcome.Failed(ModuleClearFailureReason.ClearNotPerformed("Vehicle moving")),
            coordinator(ops, guard = GuardDecision.Blocked("Vehicle moving")).execute(target))
        // When the borrower returns Unavailable, the block never runs and the outcome is
        // NoActiveSession.
        assertEquals(ModuleClearOutcome.Failed(ModuleClearFailureReason.NoActiveSession),
            coordinator(ops, available = false).execute(target))
        // All three refusals stopped before the transport, so the counter is still zero.
        assertEquals(0, ops.clears)
        // Codes still present after a verified re-read: failed, no clear event.
        assertEquals(ModuleClearOutcome.Failed(ModuleClearFailureReason.NotCleared(listOf("P0301"))),
            coordinator(ops).execute(target))
        // This case did send one clear, and it still ends Failed because the re-read returned
        // P0301.
        assertEquals(1, ops.clears)
        assertTrue(events.isEmpty())

        // An empty re-read gives Success, and this is the only run that adds an event: a single
        // Cleared.
        assertTrue(coordinator(Ops(remaining = emptyList())).execute(target) is ModuleClearOutcome.Success)
        assertEquals(listOf<ModuleClearResult>(ModuleClearResult.Cleared), events)
    }

    @Test
    fun aClearThatLeftCodesStaysFailedWhenTheAfterSnapshotFails() = runBlocking {
        afterSnapshotFails = true
        assertEquals(ModuleClearOutcome.Failed(ModuleClearFailureReason.NotCleared(listOf("P0301"))),
            coordinator(Ops(remaining = listOf("P0301"))).execute(target))
        // Mode 04 path: the transport returns a verified send whose result still lists P0301, and
        // captureAfter throws, so the outcome must stay ClearNotVerified with that code and must
        // not become a snapshot error.
        val mode04 = ClearCodesCoordinator(
            DestructiveOperationCoordinator(
                object : DiagnosticSessionBorrower<ClearCodesTransport> {
                    override suspend fun <T> withExclusiveSession(block: suspend (ClearCodesTransport) -> T): BorrowResult<T> =
                        BorrowResult.Success(block(object : ClearCodesTransport {
                            override suspend fun clearAndVerify(): MutationResult<Mode04ClearResult> =
                                MutationResult.SentAndVerified(Mode04ClearResult.Failed(listOf("P0301")))
                        }))
                },
                object : DestructiveOperationGuard {
                    override fun evaluate(request: DestructiveOperationRequest) = GuardDecision.Approved
                },
            ),
            object : ClearCodesSnapshotReader {
                override fun captureBefore() = DiagnosticSnapshot("before", 1L, "test")
                override fun captureAfter(clearResult: Mode04ClearResult): DiagnosticSnapshot = error("ECU went quiet")
            },
            object : ClearCodesEventRecorder {
                override fun record(before: DiagnosticSnapshot, clearResult: Mode04ClearResult, after: DiagnosticSnapshot) = Unit
            },
        )
        assertEquals(ClearCodesOutcome.Failed(ClearFailureReason.ClearNotVerified(listOf("P0301"))), mode04.execute())
    }
}
