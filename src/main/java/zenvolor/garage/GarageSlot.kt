package zenvolor.garage

/**
 * profileId defaults to null, so a slot can exist with no linked profile.
 */
data class GarageSlot(
    val slotIndex: Int,
    val name: String,
    val snapshotJson: String,
    val savedAt: Long,
    val profileId: String? = null,
)
