/*
 * Holds a transport id and an identifier as one comparable value.
 */
package zenvolor.bt

data class SavedAdapterSelection(
    val transportId: String,
    val identifier: String
)
