/*
 * Saves the current cluster configuration into a layout profile slot, makes that slot active and
 * bumps the shared revision counter, stopping early whenever owns() reports false.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableIntState
import zenvolor.cluster.ClusterConfigStore
import zenvolor.entitlement.CommercialActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClusterProfileSaveTask(
    private val owns: () -> Boolean,
    private val appContext: Context?,
    private val clusterConfigStore: ClusterConfigStore,
    private val layoutName: String,
    private val profileIndex: Int,
    private val slotsRevision: MutableIntState
) {
    suspend fun execute() {
        if (!owns()) return
        val json = ClusterConfigStore(appContext!!.filesDir).load()
        // Ownership is rechecked because it can change while the configuration loads.
        if (!owns()) return
        // Any result other than Completed skips activation and the revision bump.
        if (clusterConfigStore.saveLayoutProfile(
                layoutName,
                profileIndex,
                json
            ) !is CommercialActionResult.Completed) return
        clusterConfigStore.setActiveLayoutProfile(layoutName, profileIndex)
        withContext(Dispatchers.Main) {
            slotsRevision.intValue = slotsRevision.intValue + 1
        }
    }
}
