/*
 * Stores a no-argument callback together with a mutable state. Calling invoke passes the callback
 * and then the state to its own target function and returns that function's result unchanged.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda315`(
    function0: Function0<*>?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Function0<*>? = function0
    @JvmField
    val `f$1`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$kVUZMdF7SUclNQPHCmADUuNeTOo`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            function0: Function0<*>?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda315` {
            return `MainActivityKt$$ExternalSyntheticLambda315`(function0, mutableState)
        }
    }
}
