/*
 * Captures two mutable states and passes them, in constructor order, to a target function whenever
 * it is called with no arguments. Because both have the same type, swapping them in create or the
 * constructor would still compile.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda323`(
    mutableState: MutableState<*>?,
    mutableState2: MutableState<*>?
) : Function0<Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = mutableState
    @JvmField
    val `f$1`: MutableState<*>? = mutableState2

    override fun invoke(): Any? {
        return `$r8$lambda$yvOGpqK2eSiMzpvc7lKSJDGVjpM`(`f$0`, `f$1`)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>?,
            mutableState2: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda323` {
            return `MainActivityKt$$ExternalSyntheticLambda323`(mutableState, mutableState2)
        }
    }
}
