/*
 * Captures another no-argument function and a mutable state. Invoking this object hands both to a
 * target function, function first, and returns the result. It never calls the captured function
 * itself.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda314`(
    function0: Function0<*>?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Function0<*>? = function0
    @JvmField
    val `f$1`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$pZfchapzNIXn_7HZUSu6lO0WI2g`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            function0: Function0<*>?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda314` {
            return `MainActivityKt$$ExternalSyntheticLambda314`(function0, mutableState)
        }
    }
}
