package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt
import kotlinx.coroutines.CoroutineScope

/**
 * The scope is passed through as given. This holder starts no work itself; offerGarageSlots
 * receives the scope alongside coordinator and prompt.
 */
class SaveToGarage(
    @JvmField val scope: CoroutineScope,
    @JvmField val coordinator: ConnectedVehicleGarageConnectionCoordinator,
    @JvmField val prompt: ConnectedVehicleGaragePrompt
) : Function0<Any?> {

    override fun invoke(): Any? {
        return offerGarageSlots(scope, coordinator, prompt)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            coordinator: ConnectedVehicleGarageConnectionCoordinator,
            prompt: ConnectedVehicleGaragePrompt
        ): SaveToGarage {
            return SaveToGarage(scope, coordinator, prompt)
        }
    }
}
