/*
 * Passes the chosen slot and its prompt to the coordinator's selectSlot and suspends until the
 * coordinator returns.
 */
package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt

internal suspend fun selectGarageSlot(
    coordinator: ConnectedVehicleGarageConnectionCoordinator,
    slot: Int,
    prompt: ConnectedVehicleGaragePrompt
) {
    coordinator.selectSlot(
        slot,
        prompt
    )
}
