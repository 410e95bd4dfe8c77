package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt

/**
 * No-argument cancel callback. The prompt is fixed at capture, so cancelling a different prompt
 * needs a new instance.
 */
class CancelGaragePrompt(
    @JvmField val coordinator: ConnectedVehicleGarageConnectionCoordinator,
    @JvmField val prompt: ConnectedVehicleGaragePrompt
) : Function0<Any?> {

    override fun invoke(): Any? {
        return cancelGaragePrompt(coordinator, prompt)
    }

    companion object {
        @JvmStatic
        fun create(
            coordinator: ConnectedVehicleGarageConnectionCoordinator,
            prompt: ConnectedVehicleGaragePrompt
        ): CancelGaragePrompt {
            return CancelGaragePrompt(coordinator, prompt)
        }
    }
}
