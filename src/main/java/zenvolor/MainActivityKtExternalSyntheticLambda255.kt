package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt

/**
 * No-argument confirm callback. The prompt is fixed at capture, so confirming a different prompt
 * needs a new instance.
 */
class MainActivityKtExternalSyntheticLambda255(
    @JvmField val coordinator: ConnectedVehicleGarageConnectionCoordinator,
    @JvmField val prompt: ConnectedVehicleGaragePrompt
) : Function0<Any?> {

    override fun invoke(): Any? {
        return confirmGaragePrompt(coordinator, prompt)
    }

    companion object {
        @JvmStatic
        fun create(
            coordinator: ConnectedVehicleGarageConnectionCoordinator,
            prompt: ConnectedVehicleGaragePrompt
        ): MainActivityKtExternalSyntheticLambda255 {
            return MainActivityKtExternalSyntheticLambda255(coordinator, prompt)
        }
    }
}
