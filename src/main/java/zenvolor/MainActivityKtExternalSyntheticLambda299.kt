package zenvolor

import androidx.compose.runtime.MutableState

/**
 * Forwards each ClearFlowStep it receives to onClearFlowStep, together with the one captured
 * state.
 */
class MainActivityKtExternalSyntheticLambda299(@JvmField val state: MutableState<*>) : Function1<ClearFlowStep, Any?> {

    override fun invoke(p1: ClearFlowStep): Any? {
        return onClearFlowStep(state, p1)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityKtExternalSyntheticLambda299 {
            return MainActivityKtExternalSyntheticLambda299(state)
        }
    }
}
