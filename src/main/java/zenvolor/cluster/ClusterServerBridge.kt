package zenvolor.cluster

import kotlinx.coroutines.flow.StateFlow

/**
 * Common interface for cluster server implementations.
 *
 * [ClusterServerHolder] depends on this interface rather than on the concrete implementation.
 */
interface ClusterServerBridge {
    /** Emits true once the server is ready. */
    val isReady: StateFlow<Boolean>

    /** The port the server is bound to. */
    val activePort: Int

    /** Sends [frame] to connected clients. */
    suspend fun push(frame: ClusterDataFrame)

    /** Stops the server. */
    suspend fun stop()
}
