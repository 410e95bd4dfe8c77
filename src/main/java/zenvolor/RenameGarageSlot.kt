/*
 * Turns onRenameGarageSlot into a callback of an Int and a String. It captures service14ScanScope,
 * the slot host, admission, gatekeeper, command, payload and hint state, and each call passes
 * those seven first, then it and selection.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageSlotLifecycleHost
import kotlinx.coroutines.CoroutineScope

class RenameGarageSlot(
    val service14ScanScope: CoroutineScope,
    val host: GarageSlotLifecycleHost,
    val admission: CommercialAdmission?,
    val gatekeeper: FeatureGatekeeper,
    val command: String,
    val payload: String,
    val liveSevereHint: MutableState<*>
) : Function2<Int, String, Unit> {
    /**
     * selection is forwarded as given, so an empty or unchanged name is not filtered here.
     */
    override fun invoke(it: Int, selection: String) {
        onRenameGarageSlot(service14ScanScope, host, admission, gatekeeper, command, payload, liveSevereHint, it, selection)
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
        ): RenameGarageSlot {
            return RenameGarageSlot(service14ScanScope, host, admission, gatekeeper, command, payload, liveSevereHint)
        }
    }
}
