/*
 * Binds a garage autofill flow, its owner, a VIN autofill presenter and four state holders into a
 * no-argument callback that calls openGarageFlow. All seven values are captured once and passed in
 * the same order on every invoke.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.garage.GarageAutofillFlow
import zenvolor.garage.GarageAutofillFlowOwner
import zenvolor.ui.vin.VinAutofillPresenter

class OpenGarageFlow(
    @JvmField val flow: GarageAutofillFlow,
    @JvmField val owner: GarageAutofillFlowOwner,
    @JvmField val presenter: VinAutofillPresenter,
    @JvmField val state: MutableState<*>,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // The argument order must match openGarageFlow's parameters. The four state holders share
        // one type, so swapping two of them would still compile.
        return openGarageFlow(flow, owner, presenter, state, state1, state2, state3)
    }

    companion object {
        @JvmStatic
        fun create(
            flow: GarageAutofillFlow,
            owner: GarageAutofillFlowOwner,
            presenter: VinAutofillPresenter,
            state: MutableState<*>,
            state1: MutableState<*>,
            state2: MutableState<*>,
            state3: MutableState<*>
        ): OpenGarageFlow {
            return OpenGarageFlow(flow, owner, presenter, state, state1, state2, state3)
        }
    }
}
