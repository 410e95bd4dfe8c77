/*
 * Room DAO for compatibility_records: lists newest first, finds an adapter's UNSUPPORTED rows,
 * inserts with replace on key conflict, and prunes by age, id or oldest batch, all as suspend
 * calls.
 */
package zenvolor.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import zenvolor.compatibility.CompatibilityRecord

@Dao
interface CompatibilityDao {
    @Query("SELECT * FROM compatibility_records ORDER BY createdAt DESC")
    suspend fun getAll(): List<CompatibilityRecord>

    @Query("SELECT * FROM compatibility_records WHERE adapterIdentity = :id AND supportLevel = 'UNSUPPORTED'")
    suspend fun findByAdapter(id: String): List<CompatibilityRecord>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: CompatibilityRecord)

    /**
     * The cutoff is exclusive, so a row with createdAt equal to cutoff is kept; countOlderThan
     * uses the same test.
     */
    @Query("DELETE FROM compatibility_records WHERE createdAt < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long)

    @Query("SELECT COUNT(*) FROM compatibility_records WHERE createdAt < :cutoff")
    suspend fun countOlderThan(cutoff: Long): Int

    @Query("DELETE FROM compatibility_records WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Ascending order means n = 3 yields the three earliest rows; a negative n removes the limit
     * in SQLite.
     */
    @Query("SELECT * FROM compatibility_records ORDER BY createdAt ASC LIMIT :n")
    suspend fun getOldest(n: Int): List<CompatibilityRecord>

    @Query("SELECT COUNT(*) FROM compatibility_records")
    suspend fun count(): Int
}
