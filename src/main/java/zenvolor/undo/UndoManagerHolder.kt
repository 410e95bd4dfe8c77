/*
 * Process-wide stack of restore callbacks, capped at MAX_RESTORE_POINTS, that undoes newest first
 * either overall or within a single RestoreScope. Every read and change of the stack happens under
 * lock, and each change republishes the total and CLUSTER counts through StateFlows so observers
 * see sizes after every mutation. undo removes the action inside the lock but runs its callback
 * after releasing it.
 */
package zenvolor.undo

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UndoManagerHolder {

    private const val MAX_RESTORE_POINTS = 20

    data class RestoreAction(
        val id: String,
        val label: String,
        val timestamp: Long,
        val scope: RestoreScope = RestoreScope.GLOBAL,
        val restore: () -> Unit,
    )

    // Oldest action first, newest last; guarded by lock.
    private val stack = ArrayDeque<RestoreAction>()
    private val lock = Any()

    private val _restorePointCount = MutableStateFlow(0)
    val restorePointCount: StateFlow<Int> = _restorePointCount.asStateFlow()

    private val _clusterRestorePointCount = MutableStateFlow(0)
    val clusterRestorePointCount: StateFlow<Int> = _clusterRestorePointCount.asStateFlow()

    fun createRestorePoint(
        label: String,
        scope: RestoreScope = RestoreScope.GLOBAL,
        restore: () -> Unit,
    ): RestoreAction {
        val action = RestoreAction(
            id = UUID.randomUUID().toString(),
            label = label,
            timestamp = System.currentTimeMillis(),
            scope = scope,
            restore = restore,
        )
        synchronized(lock) {
            stack.addLast(action)
            // Eviction ignores scope: with 20 GLOBAL actions, adding one CLUSTER action drops the
            // oldest GLOBAL one.
            while (stack.size > MAX_RESTORE_POINTS) {
                stack.removeFirst()
            }
            updateCountsLocked()
        }
        return action
    }

    fun undo(scope: RestoreScope? = null): Boolean {
        val action = synchronized(lock) {
            val popped = popLastLocked(scope)
            updateCountsLocked()
            popped
        } ?: return false
        // Runs outside the lock so a slow callback does not block other callers.
        action.restore()
        return true
    }

    fun canUndo(scope: RestoreScope? = null): Boolean = synchronized(lock) {
        // With a scope, any matching action counts, the same set undo(scope) can pop.
        when (scope) {
            null -> stack.isNotEmpty()
            else -> stack.any { it.scope == scope }
        }
    }

    fun peekLastLabel(scope: RestoreScope? = null): String? = synchronized(lock) {
        when (scope) {
            null -> stack.lastOrNull()?.label
            else -> stack.lastOrNull { it.scope == scope }?.label
        }
    }

    fun clear() {
        synchronized(lock) {
            stack.clear()
            updateCountsLocked()
        }
    }

    /**
     * Scans newest to oldest; for stack [G1, C1, G2] and CLUSTER it removes C1, leaving [G1, G2].
     */
    private fun popLastLocked(scope: RestoreScope?): RestoreAction? {
        if (scope == null) return stack.removeLastOrNull()
        for (i in stack.indices.reversed()) {
            if (stack[i].scope == scope) {
                return stack.removeAt(i)
            }
        }
        return null
    }

    /**
     * Callers must hold lock so both counts reflect the same stack contents.
     */
    private fun updateCountsLocked() {
        _restorePointCount.value = stack.size
        _clusterRestorePointCount.value = stack.count { it.scope == RestoreScope.CLUSTER }
    }
}
