package zenvolor.cluster

/** Where the user goes when entering the cluster: the cluster itself, or settings after leaving it. */
enum class ClusterEntryDestination { CLUSTER, SETTINGS }
