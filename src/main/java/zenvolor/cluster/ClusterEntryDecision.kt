package zenvolor.cluster

/** What the UI does after [ClusterServerEntryHost.open]. */
data class ClusterEntryDecision(
    val shouldOpenTransitionOverlay: Boolean,
    val shouldOpenSettingsAfterClusterExit: Boolean,
)
