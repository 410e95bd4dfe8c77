/*
 * Keeps a bounded, newest-first history of active-profile snapshots, each paired with a
 * restoration callback that the repository captures when the point is created. The two collections
 * share the point id as key, so trimming and clearing must touch both together. Undo and restore
 * remove the callback, so each point can be applied at most once.
 */
package zenvolor.undo

import zenvolor.profile.ProfileRepository
import java.util.UUID

class UndoManager(
    private val profileRepository: ProfileRepository,
    private val maxRestorePoints: Int = 20,
) {
    // Newest restore point first; the oldest ones are dropped past maxRestorePoints.
    private val restorePoints = ArrayDeque<RestorePoint>()
    /**
     * Keyed by restore point id; a missing entry means the point can no longer be applied.
     */
    private val restorations = mutableMapOf<String, () -> Unit>()

    fun createRestorePoint(label: String): RestorePoint {
        val snapshot = profileRepository.getActiveProfile()
        val point = RestorePoint(
            id = UUID.randomUUID().toString(),
            label = label,
            profileSnapshot = snapshot,
        )
        restorePoints.addFirst(point)
        restorations[point.id] = profileRepository.captureRestoration()
        // With maxRestorePoints 20, the 21st call evicts the oldest point and its callback; with
        // 0, even the new point is evicted at once.
        while (restorePoints.size > maxRestorePoints) {
            restorations.remove(restorePoints.removeLast().id)
        }
        return point
    }

    fun undo(): Boolean {
        // The newest point is discarded even if its callback is missing, in which case false is
        // returned.
        val point = restorePoints.removeFirstOrNull() ?: return false
        return restorations.remove(point.id)?.let {
            it.invoke()
            true
        } ?: false
    }

    fun restore(pointId: String): Boolean {
        val point = restorePoints.firstOrNull { it.id == pointId } ?: return false
        // Unlike undo, a point without a callback stays in the list here.
        val restored = restorations.remove(point.id) ?: return false
        restored.invoke()
        restorePoints.remove(point)
        return true
    }

    fun canUndo(): Boolean = restorePoints.isNotEmpty()

    fun restorePoints(): List<RestorePoint> = restorePoints.toList()

    fun clear() {
        restorePoints.clear()
        restorations.clear()
    }
}
