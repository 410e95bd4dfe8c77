package zenvolor

import androidx.compose.runtime.MutableState

// Holds the captured state and forwards it to MainActivityKt.lambda185 when invoked.
class MainActivityKtExternalSyntheticLambda185(
    val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return lambda185(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityKtExternalSyntheticLambda185 {
            // Each call builds a separate instance, even when given the same state holder.
            return MainActivityKtExternalSyntheticLambda185(state)
        }
    }
}
