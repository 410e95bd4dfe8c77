package zenvolor.diagnostic

import zenvolor.obd.Mode04ClearResult
import zenvolor.snapshot.DiagnosticSnapshot

/**
 * Port interface for reading evidence snapshots around destructive operations
 * (e.g. Mode 04 Clear Codes).
 *
 * ## Two-phase diagnostic safety barrier
 *
 * For Mode 04, evidence is sequenced as:
 *
 * 1. [captureBefore] - called BEFORE the Mode 04 clear request is sent.
 *    Captures the DTC state before the clear operation.
 *    Failure here blocks the Mode 04 request entirely.
 *
 * 2. [captureAfter] - called AFTER Mode 04 returns.
 *    Captures the DTC state to confirm the clear succeeded or failed.
 *    Failure here means the clear already happened.
 */
interface ClearCodesSnapshotReader {

    /**
     * Captures a diagnostic snapshot of the DTC state BEFORE the Mode 04
     * clear request is sent to the ECU.
     *
     * Failure here is pre-clear and therefore safe to retry.
     *
     * @return The captured [DiagnosticSnapshot] representing ECU state before clear.
     * @throws Exception if the snapshot cannot be captured. The Mode 04 request
     *                   is NOT sent.
     */
    fun captureBefore(): DiagnosticSnapshot

    /**
     * Captures a diagnostic snapshot of the DTC state AFTER the clear.
     *
     * Failure here means the clear already happened but the evidence chain
     * is incomplete.
     *
     * @param clearResult The [Mode04ClearResult] after ECU returned.
     * @return The captured [DiagnosticSnapshot] after the clear.
     * @throws Exception if the snapshot cannot be captured.
     */
    fun captureAfter(clearResult: Mode04ClearResult): DiagnosticSnapshot
}
