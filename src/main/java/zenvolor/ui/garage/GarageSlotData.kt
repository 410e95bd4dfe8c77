/*
 * Holds one garage slot's index, display name and optional JSON snapshot.
 */
package zenvolor.ui.garage

data class GarageSlotData(
    val slotIndex: Int,
    val name: String,
    val snapshotJson: String?,
)
