/*
 * Captures an entry's last known value and its count of transient misses, visible only within its
 * module.
 */
package zenvolor.bt

internal data class PresentationEntrySnapshot(
    val lastKnownValue: String,
    val transientMisses: Int,
)
