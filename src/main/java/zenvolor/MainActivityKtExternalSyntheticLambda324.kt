/*
 * Turns one mutable state into a one-argument function. Invoke casts its argument to Boolean and
 * forwards the state with it; null passes, while any other type throws ClassCastException.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class `MainActivityKt$$ExternalSyntheticLambda324`(mutableState: MutableState<*>?) : Function1<Any?, Any?> {
    @JvmField
    val `f$0`: MutableState<*>? = mutableState

    override fun invoke(obj: Any?): Any? {
        return `$r8$lambda$UUllth3OGU5ESHEYVzHPI6Uu8SI`(`f$0`, obj as Boolean?)
    }

    companion object {
        @JvmStatic
        fun create(mutableState: MutableState<*>?): `MainActivityKt$$ExternalSyntheticLambda324` {
            return `MainActivityKt$$ExternalSyntheticLambda324`(mutableState)
        }
    }
}
