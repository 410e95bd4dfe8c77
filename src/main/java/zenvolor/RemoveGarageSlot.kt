/*
 * Wraps onRemoveGarageSlot as a callback that takes one Int. Seven values are fixed at
 * construction and the call-time Int goes last. The kinds of values captured match
 * DuplicateGarageSlot and RenameGarageSlot, but the scope is service17PinnedScope.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageSlotLifecycleHost
import kotlinx.coroutines.CoroutineScope

class RemoveGarageSlot(
    val service17PinnedScope: CoroutineScope,
    val host: GarageSlotLifecycleHost,
    val admission: CommercialAdmission?,
    val gatekeeper: FeatureGatekeeper,
    val command: String,
    val payload: String,
    val liveSevereHint: MutableState<*>
) : Function1<Int, Unit> {
    /**
     * No range check is made here, so any Int, including a negative one, reaches
     * onRemoveGarageSlot.
     */
    override fun invoke(it: Int) {
        onRemoveGarageSlot(service17PinnedScope, host, admission, gatekeeper, command, payload, liveSevereHint, it)
    }

    companion object {
        @JvmStatic
        fun create(
            service17PinnedScope: CoroutineScope,
            host: GarageSlotLifecycleHost,
            admission: CommercialAdmission?,
            gatekeeper: FeatureGatekeeper,
            command: String,
            payload: String,
            liveSevereHint: MutableState<*>
        ): RemoveGarageSlot {
            return RemoveGarageSlot(service17PinnedScope, host, admission, gatekeeper, command, payload, liveSevereHint)
        }
    }
}
