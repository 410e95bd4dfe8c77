/*
 * Hands a pending garage prompt to the coordinator's confirmOverwrite and suspends until that call
 * returns.
 */
package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt

internal suspend fun confirmGarageOverwrite(
    coordinator: ConnectedVehicleGarageConnectionCoordinator,
    pendingPrompt: ConnectedVehicleGaragePrompt
) {
    coordinator.confirmOverwrite(pendingPrompt)
}
