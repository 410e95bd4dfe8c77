/*
 * Ensures a server is running before entering the cluster, then returns a decision that always
 * opens the transition overlay and opens settings after exit only for SETTINGS.
 */
package zenvolor.cluster

class ClusterServerEntryHost<S>(
    private val existingServer: () -> S?,
    private val createServer: () -> S,
    private val isReady: (S) -> Boolean,
    private val start: (S) -> Unit,
    private val retainNewServer: (S) -> Unit,
) {
    fun open(destination: ClusterEntryDestination): ClusterEntryDecision {
        val server = existingServer()
        if (server == null) {
            createServer().also { newServer ->
                start(newServer)
                // Retained only after start returns, so a start that throws leaves nothing
                // retained.
                retainNewServer(newServer)
            }
        } else if (!isReady(server)) {
            start(server)
        }

        return ClusterEntryDecision(
            shouldOpenTransitionOverlay = true,
            shouldOpenSettingsAfterClusterExit = destination == ClusterEntryDestination.SETTINGS,
        )
    }
}
