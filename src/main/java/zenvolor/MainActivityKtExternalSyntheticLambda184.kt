package zenvolor

import androidx.compose.runtime.MutableState

// Holds the captured state and forwards it to MainActivityKt.lambda184 when invoked.
class MainActivityKtExternalSyntheticLambda184(
    val state: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Captures the holder, not its value, so each call sees the state's current contents.
        return lambda184(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityKtExternalSyntheticLambda184 {
            return MainActivityKtExternalSyntheticLambda184(state)
        }
    }
}
