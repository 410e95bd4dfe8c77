package zenvolor.diagnostic

import zenvolor.obd.Mode04ClearResult
import zenvolor.snapshot.DiagnosticSnapshot

/**
 * Persists the clear event only after the clear command and required
 * before/after evidence have all succeeded. Implementations should make the
 * write durable before returning.
 */
public interface ClearCodesEventRecorder {
    /**
     * A throw from record makes retryEvidence return CompletedWithoutEvidence with
     * EventRecordingFailed.
     */
    public fun record(
        before: DiagnosticSnapshot,
        clearResult: Mode04ClearResult,
        after: DiagnosticSnapshot
    )
}
