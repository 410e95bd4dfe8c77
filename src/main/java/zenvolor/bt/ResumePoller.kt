/*
 * Resumes polling on the transport for this epoch and session, using the repository's current live
 * PID list.
 */
package zenvolor.bt

import zenvolor.obd.ObdTransport

private suspend fun resumePoller(
    repository: ConnectionStateRepository,
    epoch: Long,
    connectionSessionId: Long,
    active: ObdTransport,
) {
    repository.pollLoop(
        epoch,
        connectionSessionId,
        active,
        repository.livePidsForPoll,
    )
}
