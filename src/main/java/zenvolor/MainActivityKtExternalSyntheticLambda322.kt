/*
 * Pairs a no-argument function with a mutable state. Invoke gives both to the target function,
 * callback first, and returns the target's result. Null is not checked for either value.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda322`(
    function0: Function0<*>?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Function0<*>? = function0
    @JvmField
    val `f$1`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$UdDkRJ9SQQzOzK4VcrAv2yEcfzU`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            function0: Function0<*>?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda322` {
            return `MainActivityKt$$ExternalSyntheticLambda322`(function0, mutableState)
        }
    }
}
