package zenvolor.garage

/** States of the prompt offering to save the connected OBD vehicle to a garage slot. */
sealed interface ConnectedVehicleGaragePrompt {
    /**
     * Every prompt state carries the vehicle, so moving between states never loses it.
     */
    val vehicle: ConnectedVehicleGarageIdentity

    data class Offer(
        override val vehicle: ConnectedVehicleGarageIdentity,
    ) : ConnectedVehicleGaragePrompt

    /**
     * Slots are the choices shown for the user to pick where to save.
     */
    data class ChooseSlot(
        override val vehicle: ConnectedVehicleGarageIdentity,
        val slots: List<ConnectedVehicleGarageSlotChoice>,
    ) : ConnectedVehicleGaragePrompt

    data class ConfirmOverwrite(
        override val vehicle: ConnectedVehicleGarageIdentity,
        val slot: ConnectedVehicleGarageSlotChoice,
    ) : ConnectedVehicleGaragePrompt
}
