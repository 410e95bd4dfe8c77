package zenvolor.garage

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/**
 * Access to the {@code garage_slots} table, which holds the named snapshots.
 */
@Dao
interface GarageSlotDao {
    @Upsert
    suspend fun save(slot: GarageSlot)

    /**
     * Saves the slot inside a transaction, calling [requireCurrent] before and after the write.
     */
    @androidx.room.Transaction
    suspend fun saveChecked(slot: GarageSlot, requireCurrent: () -> Unit) {
        // A throw from either check rolls back the transaction, so the write stays only if both
        // checks pass.
        requireCurrent()
        save(slot)
        requireCurrent()
    }

    @Query("SELECT * FROM garage_slots ORDER BY slotIndex ASC")
    suspend fun getAll(): List<GarageSlot>

    @Query("SELECT * FROM garage_slots WHERE slotIndex = :index")
    suspend fun get(index: Int): GarageSlot?

    @Query("DELETE FROM garage_slots WHERE slotIndex = :index")
    suspend fun delete(index: Int)

    @androidx.room.Transaction
    suspend fun deleteChecked(index: Int, requireCurrent: () -> Unit) {
        // Same double check as in saveChecked, around the delete.
        requireCurrent()
        delete(index)
        requireCurrent()
    }
}
