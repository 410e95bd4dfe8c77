package zenvolor

import androidx.compose.runtime.MutableIntState

// Holds the captured state and forwards it, with the String argument, to MainActivityKt.lambda195.
class MainActivityKtExternalSyntheticLambda195(
    val intState: MutableIntState
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // Null or a non-String throws at the cast, so lambda195 only receives a non-null String
        // alongside intState.
        return lambda195(intState, o as String)
    }

    companion object {
        @JvmStatic
        fun create(intState: MutableIntState): MainActivityKtExternalSyntheticLambda195 {
            return MainActivityKtExternalSyntheticLambda195(intState)
        }
    }
}
