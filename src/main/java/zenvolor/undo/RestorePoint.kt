/*
 * Immutable record of a labeled profile snapshot, timestamped when constructed unless given one.
 */
package zenvolor.undo

import zenvolor.profile.AppProfile

data class RestorePoint(
    val id: String,
    val label: String,
    val profileSnapshot: AppProfile,
    val createdAt: Long = System.currentTimeMillis(),
)
