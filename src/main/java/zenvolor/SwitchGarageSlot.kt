/*
 * Turns onGarageSlotSelected into a callback that takes one Int. It captures the host, gatekeeper,
 * command, payload and hint state. Unlike the other slot callbacks, it holds no coroutine scope
 * and no admission, so none of its fields is nullable.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageSlotLifecycleHost

class SwitchGarageSlot(
    val host: GarageSlotLifecycleHost,
    val gatekeeper: FeatureGatekeeper,
    val command: String,
    val payload: String,
    val liveSevereHint: MutableState<*>
) : Function1<Int, Unit> {
    override fun invoke(it: Int) {
        onGarageSlotSelected(host, gatekeeper, command, payload, liveSevereHint, it)
    }

    companion object {
        @JvmStatic
        fun create(
            host: GarageSlotLifecycleHost,
            gatekeeper: FeatureGatekeeper,
            command: String,
            payload: String,
            liveSevereHint: MutableState<*>
        ): SwitchGarageSlot {
            return SwitchGarageSlot(host, gatekeeper, command, payload, liveSevereHint)
        }
    }
}
