/*
 * Captures a no-argument callback and a mutable state. Each invocation passes the same two
 * references, in that order, to its target function and returns the target's result.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda320`(
    function0: Function0<*>?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Function0<*>? = function0
    @JvmField
    val `f$1`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$zD1B6L4oM_cnwu631IfNOTWDyAY`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            function0: Function0<*>?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda320` {
            return `MainActivityKt$$ExternalSyntheticLambda320`(function0, mutableState)
        }
    }
}
