/*
 * Deletes one layout profile slot, first registering an undo restore point when a saved profile
 * exists, then bumps the shared revision counter so observers see the change.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import zenvolor.cluster.ClusterConfigStore
import zenvolor.undo.RestoreScope
import zenvolor.undo.UndoManagerHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClusterProfileDeleteTask(
    private val clusterConfigStore: ClusterConfigStore,
    private val layoutName: String,
    private val profileIndex: Int,
    private val slotsRevision: MutableIntState
) {
    suspend fun execute() {
        // Legt vor dem Löschen einen Undo-Wiederherstellungspunkt an,
        // sofern für den Slot ein gespeichertes Profil existiert.
        val savedJson = clusterConfigStore.loadLayoutProfile(layoutName, profileIndex)
        // Captured before the clear below, even when the slot is empty; the restore is only
        // registered when savedJson is non-null.
        val restore = clusterConfigStore.captureProfileRestoration(layoutName, profileIndex)
        if (savedJson != null) {
            UndoManagerHolder.createRestorePoint(
                "Before deleting user profile",
                RestoreScope.CLUSTER,
                { restore() }
            )
        }
        clusterConfigStore.clearLayoutProfile(layoutName, profileIndex)
        // The counter bump runs on the main dispatcher, after the clear has finished.
        withContext(Dispatchers.Main) {
            slotsRevision.intValue = slotsRevision.intValue + 1
        }
    }
}
