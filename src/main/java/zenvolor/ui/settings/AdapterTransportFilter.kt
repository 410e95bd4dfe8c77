/*
 * Pairs a display label with a transport id, which may be null.
 */
package zenvolor.ui.settings

data class AdapterTransportFilter(
    val label: String,
    val transportId: String?,
)
