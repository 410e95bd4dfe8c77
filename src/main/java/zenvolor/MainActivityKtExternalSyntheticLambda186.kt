package zenvolor

import androidx.compose.runtime.MutableState

// Holds the captured state and forwards it to MainActivityKt.lambda186 when invoked.
class MainActivityKtExternalSyntheticLambda186(
    val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Returns whatever lambda186 returns; this class adds nothing beyond passing the captured
        // state along.
        return lambda186(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityKtExternalSyntheticLambda186 {
            return MainActivityKtExternalSyntheticLambda186(state)
        }
    }
}
