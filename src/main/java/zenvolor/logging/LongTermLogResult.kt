/*
 * Outcomes of history repository operations; Failed carries the error text from a failed write.
 */
package zenvolor.logging

sealed class LongTermLogResult {
    data class EntryStarted(val entryId: String) : LongTermLogResult()
    object Updated : LongTermLogResult()
    object Blocked : LongTermLogResult()
    object NotFound : LongTermLogResult()
    data class Failed(val message: String) : LongTermLogResult()
}
