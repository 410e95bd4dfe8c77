package zenvolor.bt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * PID acquisition watchdog. Periodically publishes the oldest overdue PID
 * acquisition fault while the poll owner and session epoch stay current.
 */
internal suspend fun ConnectionStateRepository.pollWatchdog(
    scope: CoroutineScope,
    pollOwner: Job,
    epoch: Long,
) {
    // A stale scope, owner or epoch ends the watchdog before its first wait.
    if (!scope.isActive || !pollOwner.isActive || sessionEpoch.get() != epoch) return
    delay(pidAcquisitionWatchdogCheckMillis)
    while (true) {
        val fault = pidPollTruthTracker.oldestAcquisitionFault(
            nowMs = monotonicNowMs(),
            watchdogMs = pidAcquisitionWatchdogMillis,
        )
        synchronized(stateLock) {
            // Rechecked under stateLock so a superseded session cannot overwrite a newer session's
            // fault.
            if (sessionEpoch.get() == epoch && pollOwner.isActive) {
                // Only the current session may publish; a fault also
                // invalidates the live publication.
                if (fault != null) invalidateLivePublicationLocked()
                // A null fault clears any fault published earlier.
                _pidAcquisitionFault.value = fault
            }
        }
        if (!scope.isActive || !pollOwner.isActive || sessionEpoch.get() != epoch) {
            return
        }
        delay(pidAcquisitionWatchdogCheckMillis)
    }
}
