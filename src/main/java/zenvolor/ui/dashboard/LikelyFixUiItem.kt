/*
 * Immutable holder pairing a dtcCode string with a summary, compared by value.
 */
package zenvolor.ui.dashboard

data class LikelyFixUiItem(
    val dtcCode: String,
    val summary: String
)
