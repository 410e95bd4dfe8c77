package zenvolor

import androidx.compose.runtime.MutableState

// Holds the captured state and forwards it to MainActivityKt.lambda190 when invoked.
class MainActivityKtExternalSyntheticLambda190(
    val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return lambda190(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityKtExternalSyntheticLambda190 {
            // A new wrapper per call; two instances over one state are distinct objects but
            // forward identically.
            return MainActivityKtExternalSyntheticLambda190(state)
        }
    }
}
