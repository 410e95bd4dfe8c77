/*
 * A garage slot shown for saving, flagged when already occupied.
 */
package zenvolor.garage

data class ConnectedVehicleGarageSlotChoice(
    val slotIndex: Int,
    val name: String,
    val occupied: Boolean,
)
