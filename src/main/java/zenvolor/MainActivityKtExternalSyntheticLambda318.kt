/*
 * Holds a no-argument function and a mutable state. A call forwards both, function first, to a
 * target function and returns its result without invoking the captured function itself.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda318`(
    function0: Function0<*>?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Function0<*>? = function0
    @JvmField
    val `f$1`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$OT5WSuR7QnS_ZmMDfRum5PvoTBw`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            function0: Function0<*>?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda318` {
            return `MainActivityKt$$ExternalSyntheticLambda318`(function0, mutableState)
        }
    }
}
