/*
 * Captures two mutable states in a two-argument function object, the shape Compose uses for
 * composable content. Invoke casts its arguments to Composer and Int, then forwards the two states
 * followed by those two values.
 */
package zenvolor

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda305`(
    mutableState: MutableState<*>?,
    mutableState2: MutableState<*>?
) : Function2<Any?, Any?, Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = mutableState
    @JvmField
    val `f$1`: MutableState<*>? = mutableState2

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // A null argument passes the casts; a non-null argument of another type throws
        // ClassCastException before the target runs.
        return `$r8$lambda$IpjDLt8rmiDLbZmm3Azh5dQsOqc`(`f$0`, `f$1`, obj as Composer?, obj2 as Int?)
    }

    companion object {
        @JvmStatic
        fun create(
            mutableState: MutableState<*>?,
            mutableState2: MutableState<*>?
        ): `MainActivityKt$$ExternalSyntheticLambda305` {
            return `MainActivityKt$$ExternalSyntheticLambda305`(mutableState, mutableState2)
        }
    }
}
