/*
 * No-argument decline callback that forwards the captured coordinator and prompt to
 * declineGaragePrompt.
 */
package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt

/**
 * The prompt is fixed at capture, so declining a different prompt needs a new instance. Repeated
 * invokes all target the same prompt.
 */
class DeclineGaragePrompt(
    @JvmField val coordinator: ConnectedVehicleGarageConnectionCoordinator,
    @JvmField val prompt: ConnectedVehicleGaragePrompt
) : Function0<Any?> {

    override fun invoke(): Any? {
        return declineGaragePrompt(coordinator, prompt)
    }

    companion object {
        @JvmStatic
        fun create(
            coordinator: ConnectedVehicleGarageConnectionCoordinator,
            prompt: ConnectedVehicleGaragePrompt
        ): DeclineGaragePrompt {
            return DeclineGaragePrompt(coordinator, prompt)
        }
    }
}
