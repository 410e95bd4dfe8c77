/*
 * Declares the queries for the long_term_log_entries table, which Room implements. Each call
 * suspends, and the reads return whole entries, a count, or the oldest entries by recordedAt.
 */
package zenvolor.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import zenvolor.logging.LongTermLogEntry

/**
 * Data Access Object for [LongTermLogEntry].
 */
@Dao
interface LongTermLogDao {

    // ── Inserts ──────────────────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: LongTermLogEntry)

    // ── Selects ──────────────────────────────────────────────────────────────────

    @Query("SELECT * FROM long_term_log_entries")
    suspend fun getAll(): List<LongTermLogEntry>

    /**
     * Returns every entry whose sessionId matches, or an empty list when none does.
     */
    @Query("SELECT * FROM long_term_log_entries WHERE sessionId = :sessionId")
    suspend fun findBySession(sessionId: String): List<LongTermLogEntry>

    /**
     * Matches on vehicleProfileId; the parameter named id does not refer to the entry's own id
     * column.
     */
    @Query("SELECT * FROM long_term_log_entries WHERE vehicleProfileId = :id")
    suspend fun findByVehicleProfile(id: String): List<LongTermLogEntry>

    /**
     * Always yields one row, so an empty table gives 0.
     */
    @Query("SELECT count(*) FROM long_term_log_entries")
    suspend fun count(): Int

    /**
     * Returns at most n rows, oldest recordedAt first; entries that share a timestamp have no
     * fixed order among them.
     */
    @Query("SELECT * FROM long_term_log_entries ORDER BY recordedAt ASC LIMIT :n")
    suspend fun getOldest(n: Int): List<LongTermLogEntry>

    // ── Deletes ──────────────────────────────────────────────────────────────────

    @Query("DELETE FROM long_term_log_entries WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Deletes the row with the given [id] and returns the number of rows deleted.
     */
    @Query("DELETE FROM long_term_log_entries WHERE id = :id")
    suspend fun deleteByIdReturningCount(id: String): Int
}
