package zenvolor.diagnostic

import zenvolor.snapshot.DiagnosticSnapshot

/** Builds the before/after snapshots of a clear. */
interface ModuleClearSnapshotReader {
    fun captureBefore(target: ModuleClearTarget): DiagnosticSnapshot

    /**
     * Unlike captureBefore, this also takes the clear's result.
     */
    fun captureAfter(target: ModuleClearTarget, result: ModuleClearResult): DiagnosticSnapshot
}
