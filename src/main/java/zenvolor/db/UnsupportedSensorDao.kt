package zenvolor.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * DAO for persistent unsupported-sensor tracking.
 *
 * Reads and bulk deletes are scoped to a [vehicleKey].
 */
@Dao
interface UnsupportedSensorDao {

    /** Observe all unsupported commands for a vehicle. */
    @Query("SELECT command FROM unsupported_sensor WHERE vehicleKey = :vehicleKey")
    fun observeCommands(vehicleKey: String): Flow<List<String>>

    /** One-shot read — same as [observeCommands] but suspends instead of streaming. */
    @Query("SELECT command FROM unsupported_sensor WHERE vehicleKey = :vehicleKey")
    suspend fun getCommands(vehicleKey: String): List<String>

    /** Persist a record, replacing an existing one on conflict. */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    suspend fun upsert(record: UnsupportedSensorRecord)

    /** Remove a single record by its id. */
    @Query("DELETE FROM unsupported_sensor WHERE id = :id")
    suspend fun delete(id: String)

    /** Wipe the entire list for a vehicle. */
    @Query("DELETE FROM unsupported_sensor WHERE vehicleKey = :vehicleKey")
    suspend fun deleteAll(vehicleKey: String)
}
