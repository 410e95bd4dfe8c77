/*
 * Room row for each garage slot, keyed by index, storing the snapshot JSON, the save time in
 * milliseconds and an indexed optional profile id.
 */
package zenvolor.garage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "garage_slots", indices = [Index("profileId")])
data class GarageSlot(
    @PrimaryKey val slotIndex: Int,
    val name: String,
    val snapshotJson: String,
    val savedAt: Long,
    val profileId: String? = null,
)
