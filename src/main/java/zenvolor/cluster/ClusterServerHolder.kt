/*
 * Keeps one process-wide cluster server in a volatile field, so all threads see the latest value.
 * server throws unless the stored bridge is a ClusterServer, while serverOrNull returns any
 * bridge.
 */
package zenvolor.cluster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object ClusterServerHolder {
    @Volatile private var _server: ClusterServerBridge? = null

    val server: ClusterServer
        get() = checkNotNull(_server as? ClusterServer) { "ClusterServerHolder is not initialized." }

    fun setServer(value: ClusterServer) {
        _server = value
    }

    val isInitialized: Boolean
        get() = _server != null

    fun serverOrNull(): ClusterServerBridge? = _server

    fun notifyStoredConfigChanged() {
        (_server as? ClusterServer)?.let { srv ->
            runBlocking(Dispatchers.IO) {
                srv.notifyConfigChanged()
            }
        }
    }

    /** Clears the holder only if it still points to [server]. */
    fun clearIfSame(server: ClusterServerBridge) {
        // The identity check leaves a newer server that was set in the meantime in place.
        if (_server === server) _server = null
    }
}
