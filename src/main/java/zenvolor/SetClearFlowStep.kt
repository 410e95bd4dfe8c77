/*
 * One-argument callback: the ClearFlowStep it receives goes to onClearFlowStep after the captured
 * state holder, which stays the same for every call.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class SetClearFlowStep(@JvmField val state: MutableState<*>) : Function1<ClearFlowStep, Any?> {

    override fun invoke(p1: ClearFlowStep): Any? {
        return onClearFlowStep(state, p1)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): SetClearFlowStep {
            return SetClearFlowStep(state)
        }
    }
}
