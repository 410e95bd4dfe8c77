/*
 * Tapping a slot does nothing if it is already active. Otherwise it either records a pending
 * switch or activates the slot at once.
 */
package zenvolor.ui.garage

import androidx.compose.runtime.MutableState

private class ActivateOrPromptAction(
    private val isActive: Boolean,
    private val isDirty: Boolean,
    private val isEmpty: Boolean,
    private val index: Int,
    private val onActivate: (Int) -> Unit,
    private val pendingSwitchIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() =
        when {
            isActive -> {}
            // When the state is dirty or empty, the index goes into pendingSwitchIndex and
            // onActivate is not called.
            isDirty || isEmpty -> { pendingSwitchIndex.value = index }
            else -> onActivate(index)
        }
}
