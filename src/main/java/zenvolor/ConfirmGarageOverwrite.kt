package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt
import kotlinx.coroutines.CoroutineScope

/**
 * Overwrite callback with no count or guard here. Every invoke forwards again, so repeated taps each
 * reach overwriteGarageSlot.
 */
class ConfirmGarageOverwrite(
    @JvmField val scope: CoroutineScope,
    @JvmField val coordinator: ConnectedVehicleGarageConnectionCoordinator,
    @JvmField val prompt: ConnectedVehicleGaragePrompt
) : Function0<Any?> {

    override fun invoke(): Any? {
        return overwriteGarageSlot(scope, coordinator, prompt)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            coordinator: ConnectedVehicleGarageConnectionCoordinator,
            prompt: ConnectedVehicleGaragePrompt
        ): ConfirmGarageOverwrite {
            return ConfirmGarageOverwrite(scope, coordinator, prompt)
        }
    }
}
