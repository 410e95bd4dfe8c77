/*
 * Hands a garage prompt to the coordinator's requestSave and suspends until that call returns.
 */
package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt

internal suspend fun requestGarageSave(
    coordinator: ConnectedVehicleGarageConnectionCoordinator,
    input: ConnectedVehicleGaragePrompt
) {
    coordinator.requestSave(input)
}
