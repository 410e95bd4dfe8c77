/*
 * Loads the cluster configuration from the app files directory, stores it in the given profile
 * slot, activates it, then increments the revision counter on the main dispatcher.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableIntState
import zenvolor.cluster.ClusterConfigStore
import zenvolor.entitlement.CommercialActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClusterProfileSaveTaskAlt(
    private val owns: () -> Boolean,
    private val appContext: Context?,
    private val clusterConfigStore: ClusterConfigStore,
    private val layoutName: String,
    private val profileIndex: Int,
    private val slotsRevision: MutableIntState
) {
    suspend fun execute() {
        if (!owns()) return
        // appContext must be non-null here; owns() is checked both before and after this load.
        val json = ClusterConfigStore(appContext!!.filesDir).load()
        if (!owns()) return
        if (clusterConfigStore.saveLayoutProfile(
                layoutName,
                profileIndex,
                json
            ) !is CommercialActionResult.Completed) return
        // Only reached when saving returned Completed, so a failed save leaves the active profile
        // untouched by this task.
        clusterConfigStore.setActiveLayoutProfile(layoutName, profileIndex)
        withContext(Dispatchers.Main) {
            slotsRevision.intValue = slotsRevision.intValue + 1
        }
    }
}
