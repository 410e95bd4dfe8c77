/*
 * Wraps onSaveConfigToGarageSlot as a callback that takes one Int. It captures the same eight
 * values in the same order as SaveAndActivateGarageSlot but has no second selection argument. Each
 * call forwards those eight unchanged, then the slot Int.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageSlotLifecycleHost
import kotlinx.coroutines.CoroutineScope

class SaveConfigToGarageSlot(
    val service17PinnedScope: CoroutineScope,
    val commercialPolicyForDiag: GarageCommercialPolicy,
    val admission: CommercialAdmission?,
    val host: GarageSlotLifecycleHost,
    val gatekeeper: FeatureGatekeeper,
    val command: String,
    val payload: String,
    val liveSevereHint: MutableState<*>
) : Function1<Int, Unit> {
    /**
     * it is forwarded without any bounds check here.
     */
    override fun invoke(it: Int) {
        onSaveConfigToGarageSlot(service17PinnedScope, commercialPolicyForDiag, admission, host, gatekeeper, command, payload, liveSevereHint, it)
    }

    companion object {
        @JvmStatic
        fun create(
            service17PinnedScope: CoroutineScope,
            commercialPolicyForDiag: GarageCommercialPolicy,
            admission: CommercialAdmission?,
            host: GarageSlotLifecycleHost,
            gatekeeper: FeatureGatekeeper,
            command: String,
            payload: String,
            liveSevereHint: MutableState<*>
        ): SaveConfigToGarageSlot {
            return SaveConfigToGarageSlot(service17PinnedScope, commercialPolicyForDiag, admission, host, gatekeeper, command, payload, liveSevereHint)
        }
    }
}
