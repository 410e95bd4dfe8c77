/*
 * A zero-argument callback that calls onSelect with the index captured when it was built.
 */
package zenvolor.ui.garage

private class SelectSlotAction(
    private val onSelect: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onSelect(index)
}
