/*
 * Holds one mutable state and, when invoked with no arguments, passes it to a target function and
 * returns that result. The create factory does the same as the constructor.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda303`(mutableState: MutableState<*>?) : Function0<Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$4UopwpxzvttGPF94_TgJH6xsy3o`(`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>?): `MainActivityKt$$ExternalSyntheticLambda303` {
            return `MainActivityKt$$ExternalSyntheticLambda303`(mutableState)
        }
    }
}
