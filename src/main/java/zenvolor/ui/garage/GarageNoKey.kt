/*
 * A key function that returns null for every position, so it supplies no item key.
 */
package zenvolor.ui.garage

private object GarageNoKey : (Int) -> Int? {
    override fun invoke(index: Int): Int? = null
}
