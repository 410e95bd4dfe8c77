/*
 * Applies a stored cluster layout profile, notifies the cluster server only when the stored config
 * actually changed, then bumps a Compose revision counter.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import zenvolor.cluster.ClusterConfigStore
import zenvolor.cluster.ClusterServerHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Swap the layout profile, and bump the associated revision. */
suspend fun applyClusterLayoutProfile(
    clusterConfigStore: ClusterConfigStore,
    layoutName: String,
    profileIndex: Int,
    clusterProfileSlotsRevision: MutableIntState
) {
    val changed = clusterConfigStore.applyStoredLayoutProfile(layoutName, profileIndex)
    if (changed) ClusterServerHolder.notifyStoredConfigChanged()
    // The increment runs even when nothing changed, and happens on Dispatchers.Main so the Compose
    // state is written from the UI thread.
    withContext(Dispatchers.Main) {
        clusterProfileSlotsRevision.intValue = clusterProfileSlotsRevision.intValue + 1
    }
}
