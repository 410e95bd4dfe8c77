package zenvolor

import androidx.compose.runtime.MutableState

// Holds the captured state and forwards it to MainActivityKt.lambda193 when invoked.
class MainActivityKtExternalSyntheticLambda193(
    val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Returns lambda193's result unchanged; the captured state is passed as the holder, so its
        // latest value applies.
        return lambda193(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityKtExternalSyntheticLambda193 {
            return MainActivityKtExternalSyntheticLambda193(state)
        }
    }
}
