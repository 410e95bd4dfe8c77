/*
 * Runs the start and stop boundaries of a drive-log recording session through a port, wrapping a
 * module scan around each boundary. Start admits a commercial lifetime from the gatekeeper, starts
 * the pre-scan on the port and captures the session. It then runs the pre-scan, or records a
 * skipped snapshot when fast logging is enabled, retrying once after a reconnect. Recording begins
 * only if the lifetime still accepts data and the chosen status is admissible. Stop runs or skips
 * the post-scan and then stops the session; scan exceptions become snapshots with status failed.
 */
package zenvolor.drive

import zenvolor.account.AccountRuntimeHolder
import zenvolor.entitlement.FeatureGatekeeper
import kotlin.text.startsWith

internal class DriveLogBoundaryTransactionHost(
    private val port: DriveLogBoundaryTransactionPort,
    private val isFastLoggingEntitled: () -> Boolean = { false },
    private val isFastLoggingActive: () -> Boolean = { false },
    private val gatekeeper: FeatureGatekeeper = AccountRuntimeHolder.gatekeeperOrFree(),
) {
    // Every early return yields (false, false, null). Once a session is captured, the result's
    // first flag is true and the second tells whether recording actually began.
    suspend fun start(
        config: DriveLogStartConfig,
        onAdmitted: () -> Unit = {},
        recordInitialArtifacts: () -> Unit,
        scan: suspend () -> DriveLogModuleScanSnapshot,
        onCompleted: (DriveLogModuleScanSnapshot) -> Unit = {},
        isSessionStillActive: () -> Boolean = { true },
    ): DriveLogBoundaryStartResult {
        // Commercial admissibility is decided once, at the session boundary.
        val lifetime = RecordingCommercialLifetime.admit(gatekeeper)
            ?: return DriveLogBoundaryStartResult(false, false, null)
        val effectiveConfig = config.copy(
            fastLoggingEnabled = config.fastLoggingEnabled,
        )
        if (!port.startPreScan(effectiveConfig)) {
            return DriveLogBoundaryStartResult(false, false, null)
        }
        val session = port.captureSession() ?: return DriveLogBoundaryStartResult(false, false, null)
        onAdmitted()
        recordInitialArtifacts()
        // With fast logging on, no scan runs; the skipped status still counts as admissible
        // further down.
        val preScan = if (effectiveConfig.fastLoggingEnabled) {
            val skipped = DriveLogModuleScanSnapshot(
                phase = DriveLogScanPhase.PRE,
                status = DriveLogFastLoggingSkippedStatus,
            )
            session.recordModuleScan(skipped)
            skipped
        } else {
            val first = runScanAttempt(scan, DriveLogScanPhase.PRE)
                .copy(attemptIndex = 0)
            session.recordModuleScan(first)
            // One retry is allowed, and only while the session is still current and active and the
            // lifetime accepts data, so a session replaced or lost during the first scan is not
            // scanned again.
            val selected = if (
                first.shouldRetryPreScan() &&
                session.isCurrentSession() &&
                isSessionStillActive() &&
                lifetime.acceptsNewData()
            ) {
                val retry = runScanAttempt(scan, DriveLogScanPhase.PRE).copy(
                    attemptIndex = 1,
                    retryReason = "transport-class failure recovered by automatic reconnect",
                )
                session.recordModuleScan(retry)
                // Both attempts are recorded on the session, but only the selected one drives
                // admission.
                selectPreScanResult(first, retry)
            } else {
                first
            }
            selected
        }
        // A throwing callback is swallowed so that it cannot block admission or cleanup.
        if (session.isCurrentSession()) runCatching { onCompleted(preScan) }
        // Read once after scanning, because the entitlement may have lapsed while the scans ran.
        val acceptsNewData = lifetime.acceptsNewData()
        val admitted = acceptsNewData &&
            isAdmissible(preScan.status) &&
            session.beginRecording(preScan.status)
        // A still-entitled session that failed admission keeps running with its pre-scan
        // discarded; a session whose entitlement was lost is stopped with reason entitlement_lost.
        if (acceptsNewData) {
            if (!admitted) session.discardPreScan()
        } else {
            session.stop(
                DriveLogFinishInfo(
                    endedAtMs = System.currentTimeMillis(),
                    endedReason = "entitlement_lost",
                    postScanStatus = preScan.status,
                ),
            )
        }
        return DriveLogBoundaryStartResult(true, admitted, preScan)
    }

    // Retries only the first pre-scan attempt, and only when a reconnect happened and the status
    // was complete_with_errors or the transport failure status.
    private fun DriveLogModuleScanSnapshot.shouldRetryPreScan(): Boolean =
        phase == DriveLogScanPhase.PRE &&
            attemptIndex == 0 &&
            reconnectOccurred &&
            (status == "complete_with_errors" || status == DriveLogTransportFailureStatus)

    suspend fun stop(
        endedAtMs: Long,
        scan: suspend () -> DriveLogModuleScanSnapshot,
        recordPostArtifacts: () -> Unit,
        endedReason: String = "manual",
    ): DriveLogBoundaryStopResult {
        // Returns (false, null) when there is no current session; the session is not stopped in
        // that case.
        val session = port.captureSession() ?: return DriveLogBoundaryStopResult(false, null)
        if (!session.isCurrentSession()) return DriveLogBoundaryStopResult(false, null)
        // The fast-logging path skips the post-scan but still records post artifacts and stops the
        // session.
        if (isFastLoggingActive()) {
            val skipped = DriveLogModuleScanSnapshot(
                phase = DriveLogScanPhase.POST,
                status = DriveLogFastLoggingSkippedStatus,
            )
            session.recordModuleScan(skipped)
            if (session.isCurrentSession()) recordPostArtifacts()
            session.stop(
                DriveLogFinishInfo(
                    endedAtMs = endedAtMs,
                    endedReason = endedReason,
                    postScanStatus = DriveLogFastLoggingSkippedStatus,
                ),
            )
            return DriveLogBoundaryStopResult(true, skipped)
        }
        if (!session.beginPostScan()) return DriveLogBoundaryStopResult(false, null)
        val postScan = runScanAttempt(scan, DriveLogScanPhase.POST)
        session.recordModuleScan(postScan)
        // Artifacts are recorded only for a still-current session, yet stop is called either way.
        if (session.isCurrentSession()) recordPostArtifacts()
        session.stop(
            DriveLogFinishInfo(
                endedAtMs = endedAtMs,
                endedReason = endedReason,
                postScanStatus = postScan.status,
            ),
        )
        return DriveLogBoundaryStopResult(true, postScan)
    }

    // A thrown scan becomes a snapshot for the given phase with status failed; error holds the
    // throwable's message, which may be null.
    private suspend fun runScanAttempt(
        scan: suspend () -> DriveLogModuleScanSnapshot,
        phase: DriveLogScanPhase,
    ): DriveLogModuleScanSnapshot = runCatching { scan() }
        .getOrElse { throwable ->
            DriveLogModuleScanSnapshot(
                phase = phase,
                status = "failed",
                error = throwable.message,
            )
        }
}

/**
 * Any status starting with complete passes, so both complete and complete_with_errors are
 * admissible, while failed is not.
 */
internal fun isAdmissible(status: String): Boolean =
    status.startsWith("complete") ||
        status == DriveLogTransportFailureStatus ||
        status == DriveLogFastLoggingSkippedStatus

/**
 * The retry wins unless only the first attempt is admissible. For example, first
 * complete_with_errors and retry failed gives first, while first failed and retry failed gives
 * retry.
 */
internal fun selectPreScanResult(
    firstAttempt: DriveLogModuleScanSnapshot,
    retryAttempt: DriveLogModuleScanSnapshot
): DriveLogModuleScanSnapshot =
    if (isAdmissible(retryAttempt.status) || !isAdmissible(firstAttempt.status)) retryAttempt else firstAttempt
