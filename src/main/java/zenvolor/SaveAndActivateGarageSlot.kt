/*
 * Packs eight captured values into a callback of an Int and a nullable Int, forwarding them to
 * onSaveAndActivateGarageSlot followed by it and selection. Like SaveConfigToGarageSlot, it
 * captures a GarageCommercialPolicy. The Duplicate, Remove, Rename and Switch slot callbacks do
 * not.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.garage.GarageSlotLifecycleHost
import kotlinx.coroutines.CoroutineScope

class SaveAndActivateGarageSlot(
    val service17PinnedScope: CoroutineScope,
    val commercialPolicyForDiag: GarageCommercialPolicy,
    val admission: CommercialAdmission?,
    val host: GarageSlotLifecycleHost,
    val gatekeeper: FeatureGatekeeper,
    val command: String,
    val payload: String,
    val liveSevereHint: MutableState<*>
) : Function2<Int, Int?, Unit> {
    override fun invoke(it: Int, selection: Int?) {
        // A null selection reaches onSaveAndActivateGarageSlot exactly as given, with no default
        // substituted here. Command and payload positions aren't type-checked, since both are
        // String.
        onSaveAndActivateGarageSlot(service17PinnedScope, commercialPolicyForDiag, admission, host, gatekeeper, command, payload, liveSevereHint, it, selection)
    }

    companion object {
        /**
         * create follows the constructor order, with policy and admission ahead of host. In the
         * Duplicate, Remove and Rename callbacks, host comes before admission, so arguments copied
         * between them must be reordered.
         */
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
        ): SaveAndActivateGarageSlot {
            return SaveAndActivateGarageSlot(service17PinnedScope, commercialPolicyForDiag, admission, host, gatekeeper, command, payload, liveSevereHint)
        }
    }
}
