package zenvolor.diagnostic

import zenvolor.snapshot.DiagnosticSnapshot

/** Records evidence of a successful module clear. */
fun interface ModuleClearEventRecorder {
    /**
     * The coordinator calls this only when the result is ModuleClearResult.Cleared.
     */
    fun record(
        target: ModuleClearTarget,
        before: DiagnosticSnapshot,
        result: ModuleClearResult,
        after: DiagnosticSnapshot,
    )
}
