/*
 * A mutable tally of records and bytes dropped from a stream, with when dropping began and why.
 */
package zenvolor.drive

internal data class StreamDropState(
    var truncated: Boolean = false,
    var firstDroppedAtMs: Long? = null,
    var droppedRecordCount: Long = 0,
    var droppedByteCount: Long = 0,
    var reason: String? = null,
)
