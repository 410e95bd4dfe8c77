/*
 * Closes cluster mode and sets a status message asking the user to reopen it to start the local
 * display server.
 */
package zenvolor

import androidx.compose.runtime.MutableState

suspend fun closeClusterModeWithStatus(
    clusterModeOpen: MutableState<Boolean>,
    exportStatus: MutableState<String>
) {
    clusterModeOpen.value = false
    exportStatus.value =
        "Cluster mode is not ready yet. Open it again to start the local display server."
}
