/*
 * Clears the edit-mode request flag, writing state only when it is set.
 */
package zenvolor

import androidx.compose.runtime.MutableState

internal class ClusterEditModeReset(
    private val editModeRequested: MutableState<Boolean>
) {
    fun execute() {
        if (!editModeRequested.value) return
        editModeRequested.value = false
    }
}
