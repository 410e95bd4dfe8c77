/*
 * Maps list position i to key(items[i]), so each key follows the stored value.
 */
package zenvolor.ui.garage

private class DuplicateItemKeyLookup(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
