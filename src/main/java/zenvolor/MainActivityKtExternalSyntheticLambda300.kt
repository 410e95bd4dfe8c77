/*
 * Wraps one Compose MutableState in a no-argument function object. Calling it passes that state to
 * the target function and returns whatever that function returns.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda300`(state: MutableState<*>?) : Function0<Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = state

    override fun invoke(): Any? {
        return `$r8$lambda$3cHwN_qoX1GD5g9EH3Xq5dl_Wpw`(`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>?): `MainActivityKt$$ExternalSyntheticLambda300` {
            return `MainActivityKt$$ExternalSyntheticLambda300`(state)
        }
    }
}
