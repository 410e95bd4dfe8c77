package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt
import kotlinx.coroutines.CoroutineScope

/**
 * One-argument callback. The Int it receives goes last to pickGarageSlot, after the scope,
 * coordinator and prompt captured at construction.
 */
class SelectGarageSlot(
    @JvmField val scope: CoroutineScope,
    @JvmField val coordinator: ConnectedVehicleGarageConnectionCoordinator,
    @JvmField val prompt: ConnectedVehicleGaragePrompt
) : Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? {
        return pickGarageSlot(scope, coordinator, prompt, p1)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            coordinator: ConnectedVehicleGarageConnectionCoordinator,
            prompt: ConnectedVehicleGaragePrompt
        ): SelectGarageSlot {
            return SelectGarageSlot(scope, coordinator, prompt)
        }
    }
}
