/*
 * A callback of two Ints that forwards its captured scope, slot host, admission, gatekeeper,
 * command, payload and hint state to onDuplicateGarageSlot, with the two call-time Ints added
 * last. It captures service14ScanScope, whereas RemoveGarageSlot captures service17PinnedScope.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageSlotLifecycleHost
import kotlinx.coroutines.CoroutineScope

class DuplicateGarageSlot(
    val service14ScanScope: CoroutineScope,
    val host: GarageSlotLifecycleHost,
    val admission: CommercialAdmission?,
    val gatekeeper: FeatureGatekeeper,
    val command: String,
    val payload: String,
    val liveSevereHint: MutableState<*>
) : Function2<Int, Int, Unit> {
    /**
     * it comes before index; both are Int, so a caller that swaps them would still compile.
     */
    override fun invoke(it: Int, index: Int) {
        onDuplicateGarageSlot(service14ScanScope, host, admission, gatekeeper, command, payload, liveSevereHint, it, index)
    }

    companion object {
        @JvmStatic
        fun create(
            service14ScanScope: CoroutineScope,
            host: GarageSlotLifecycleHost,
            admission: CommercialAdmission?,
            gatekeeper: FeatureGatekeeper,
            command: String,
            payload: String,
            liveSevereHint: MutableState<*>
        ): DuplicateGarageSlot {
            return DuplicateGarageSlot(service14ScanScope, host, admission, gatekeeper, command, payload, liveSevereHint)
        }
    }
}
