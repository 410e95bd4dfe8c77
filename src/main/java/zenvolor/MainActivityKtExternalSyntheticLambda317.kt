/*
 * Captures two no-argument functions and a mutable state. Invoke forwards the first function, then
 * the second, then the state to one target function and returns its result. Neither captured
 * function is called here, so the two must keep their order in the constructor and in create.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda317`(
    function0: Function0<*>?,
    function02: Function0<*>?,
    mutableState: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: Function0<*>? = function0
    @JvmField
    val `f$1`: Function0<*>? = function02
    @JvmField
    val `f$2`: MutableState<*>? = mutableState

    override fun invoke(): Any? {
        return `$r8$lambda$7g3FdNfmm0S_d69ICs4raCa0g3c`(`f$0`, `f$1`, `f$2`)
    }

    companion object {
        @JvmStatic
        fun create(
            function0: Function0<*>?,
            function02: Function0<*>?,
            mutableState: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda317` {
            return `MainActivityKt$$ExternalSyntheticLambda317`(function0, function02, mutableState)
        }
    }
}
