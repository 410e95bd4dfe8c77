/*
 * Turns two Compose state holders into a no-argument callback that can be invoked any number of
 * times; the holders themselves, not their current values, are stored and passed on each call.
 */
package zenvolor

import androidx.compose.runtime.MutableState

// Holds the captured values and forwards them to MainActivityKt.lambda179 when invoked.
class MainActivityKtExternalSyntheticLambda179(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return lambda179(firstState, secondState)
    }

    companion object {
        @JvmStatic
        fun create(firstState: MutableState<*>, secondState: MutableState<*>): MainActivityKtExternalSyntheticLambda179 {
            return MainActivityKtExternalSyntheticLambda179(firstState, secondState)
        }
    }
}
