package zenvolor

import androidx.compose.runtime.MutableState

/**
 * Holds one state so setAutofillPending can be passed as a no-argument callback.
 */
class MainActivityKtExternalSyntheticLambda293(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return setAutofillPending(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityKtExternalSyntheticLambda293 {
            return MainActivityKtExternalSyntheticLambda293(state)
        }
    }
}
