/*
 * Holds everything needed to apply a garage autofill result and forwards it, with the two values
 * supplied at call time, to applyGarageAutofillResult. The seventeen captured values are fixed at
 * construction, and only the Int and the Map change from call to call. The constructor, create and
 * invoke all use the same argument order, so adding or reordering a field means changing all three
 * together.
 */
package zenvolor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrivex.dashobd.vin.VehicleProfilePatch
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.garage.GarageAutofillApplyHost
import zenvolor.garage.GarageAutofillFlow
import zenvolor.garage.GarageAutofillFlowOwner
import zenvolor.garage.GarageCommercialPolicy
import zenvolor.ui.vin.VinAutofillPresenter
import kotlinx.coroutines.CoroutineScope

/**
 * Implements Function2, so an instance can be passed wherever an (Int, Map) -> Any? function is
 * expected. The state holders use star projections, so their value types are not checked here.
 */
class ApplyGarageAutofillResult(
    @JvmField val flow: GarageAutofillFlow,
    @JvmField val patch: VehicleProfilePatch,
    @JvmField val scope: CoroutineScope,
    @JvmField val host: GarageAutofillApplyHost,
    @JvmField val policy: GarageCommercialPolicy,
    @JvmField val context: Context,
    @JvmField val owner: GarageAutofillFlowOwner,
    @JvmField val presenter: VinAutofillPresenter,
    @JvmField val gatekeeper: FeatureGatekeeper,
    @JvmField val text: String,
    @JvmField val text1: String,
    @JvmField val state: MutableState<*>,
    @JvmField val state1: State<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
    @JvmField val state5: MutableState<*>
) : Function2<Int, Map<*, *>, Any?> {

    override fun invoke(p1: Int, p2: Map<*, *>): Any? {
        // The call's Int and Map go last, after every captured field, and
        // applyGarageAutofillResult's result is returned unchanged.
        return applyGarageAutofillResult(flow, patch, scope, host, policy, context, owner, presenter, gatekeeper, text, text1, state, state1, state2, state3, state4, state5, p1, p2)
    }

    companion object {
        @JvmStatic
        fun create(
            flow: GarageAutofillFlow,
            patch: VehicleProfilePatch,
            scope: CoroutineScope,
            host: GarageAutofillApplyHost,
            policy: GarageCommercialPolicy,
            context: Context,
            owner: GarageAutofillFlowOwner,
            presenter: VinAutofillPresenter,
            gatekeeper: FeatureGatekeeper,
            text: String,
            text1: String,
            state: MutableState<*>,
            state1: State<*>,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
            state5: MutableState<*>
        ): ApplyGarageAutofillResult {
            return ApplyGarageAutofillResult(flow, patch, scope, host, policy, context, owner, presenter, gatekeeper, text, text1, state, state1, state2, state3, state4, state5)
        }
    }
}
