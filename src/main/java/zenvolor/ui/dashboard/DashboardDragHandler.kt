/*
 * Lets a dashboard row be reordered by long-pressing and dragging it vertically. Drag start marks
 * the row as the drag source and collapses any expanded row. Vertical movement then accumulates
 * until it passes half of 56dp. At that point the source moves one slot, onReorderPidRows receives
 * the old and new indices, and the counter restarts. Ending or cancelling the drag clears the
 * source. All shared state lives in MutableState objects owned by the caller.
 */
package zenvolor.ui.dashboard

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import zenvolor.ui.state.DashboardState

private class DashboardDragHandler(
    private val index: Int,
    private val dragSourceIndex: MutableState<Int?>,
    private val expandedRowIndex: MutableState<Int?>,
    private val dashboardState: DashboardState,
    private val onReorderPidRows: ((Int, Int) -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Both locals are created on each run of the pointer block, so a restarted gesture
        // detector begins again from zero at this handler's index.
        var accumulated = 0f
        val startIndex = index
        detectDragGesturesAfterLongPress(
            onDragStart = {
                accumulated = 0f
                dragSourceIndex.value = startIndex
                expandedRowIndex.value = null
            },
            onDragEnd = {
                dragSourceIndex.value = null
            },
            onDragCancel = {
                dragSourceIndex.value = null
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val src = dragSourceIndex.value ?: return@detectDragGesturesAfterLongPress
                accumulated += dragAmount.y
                // Move the row by one slot once the drag passes half a row height.
                val threshold = 56.dp.toPx()
                val newSrc = when {
                    // Example at density 2: the threshold is 112px, so after 57px of downward drag
                    // the row moves from src to src+1. On the last row, the clamp keeps newSrc
                    // equal to src, so nothing is reported, but the accumulator still resets.
                    accumulated > threshold / 2 -> { accumulated = 0f; (src + 1).coerceAtMost(dashboardState.liveRows.lastIndex) }
                    accumulated < -threshold / 2 -> { accumulated = 0f; (src - 1).coerceAtLeast(0) }
                    else -> src
                }
                if (newSrc != src) {
                    onReorderPidRows?.invoke(src, newSrc)
                    // Moving the source along with the row makes the next half-row step count from
                    // the row's new slot.
                    dragSourceIndex.value = newSrc
                }
            },
        )
    }
}
