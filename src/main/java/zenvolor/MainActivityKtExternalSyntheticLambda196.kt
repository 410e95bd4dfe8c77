package zenvolor

import androidx.compose.runtime.MutableIntState

// Holds the captured state and forwards it, with both String arguments, to MainActivityKt.lambda196.
class MainActivityKtExternalSyntheticLambda196(
    val intState: MutableIntState
) : Function2<Any?, Any?, Any?> {

    override fun invoke(first: Any?, second: Any?): Any? {
        // first and second keep their positions; each must be a non-null String or the cast throws
        // before lambda196 runs.
        return lambda196(intState, first as String, second as String)
    }

    companion object {
        @JvmStatic
        fun create(intState: MutableIntState): MainActivityKtExternalSyntheticLambda196 {
            return MainActivityKtExternalSyntheticLambda196(intState)
        }
    }
}
