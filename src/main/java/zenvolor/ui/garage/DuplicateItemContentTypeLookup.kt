/*
 * Maps list position i to contentType(items[i]); an i outside items throws.
 */
package zenvolor.ui.garage

private class DuplicateItemContentTypeLookup(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
