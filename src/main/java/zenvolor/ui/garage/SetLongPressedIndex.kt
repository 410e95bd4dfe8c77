/*
 * A zero-argument callback that writes its captured index into the shared longPressedIndex state,
 * replacing any earlier value.
 */
package zenvolor.ui.garage

import androidx.compose.runtime.MutableState

private class SetLongPressedIndex(
    private val index: Int,
    private val longPressedIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        longPressedIndex.value = index
    }
}
