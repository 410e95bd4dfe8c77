/*
 * Keeps one mutable state and, when called with no arguments, gives that state to its target
 * function and returns what the target returns.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda311`(mutableState: MutableState<*>?) : Function0<Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$QXEKQqo9OQyvkDbCUv7DwVeTxVU`(`f$0`)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>?): `MainActivityKt$$ExternalSyntheticLambda311` {
            return `MainActivityKt$$ExternalSyntheticLambda311`(mutableState)
        }
    }
}
