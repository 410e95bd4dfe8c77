package zenvolor

import zenvolor.garage.ConnectedVehicleGarageConnectionCoordinator
import zenvolor.garage.ConnectedVehicleGaragePrompt
import kotlinx.coroutines.CoroutineScope

/**
 * Retry callback with no count or guard here. Every invoke forwards again, so repeated taps each
 * reach retryGarageConnection.
 */
class MainActivityKtExternalSyntheticLambda258(
    @JvmField val scope: CoroutineScope,
    @JvmField val coordinator: ConnectedVehicleGarageConnectionCoordinator,
    @JvmField val prompt: ConnectedVehicleGaragePrompt
) : Function0<Any?> {

    override fun invoke(): Any? {
        return retryGarageConnection(scope, coordinator, prompt)
    }

    companion object {
        @JvmStatic
        fun create(
            scope: CoroutineScope,
            coordinator: ConnectedVehicleGarageConnectionCoordinator,
            prompt: ConnectedVehicleGaragePrompt
        ): MainActivityKtExternalSyntheticLambda258 {
            return MainActivityKtExternalSyntheticLambda258(scope, coordinator, prompt)
        }
    }
}
