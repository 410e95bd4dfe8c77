/*
 * Wraps a no-argument function and a mutable state. On each call, both references go to a target
 * function in capture order, and whatever the target returns is returned here.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda316`(
    function0: Function0<*>?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Function0<*>? = function0
    @JvmField
    val `f$1`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$o1VI_pBWx1v4NeNx3AXr2tsizr8`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            function0: Function0<*>?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda316` {
            return `MainActivityKt$$ExternalSyntheticLambda316`(function0, mutableState)
        }
    }
}
