/*
 * Wraps two Compose state holders as a no-argument callback; create and the constructor take them
 * in the same order in which invoke passes them to lambda183.
 */
package zenvolor

import androidx.compose.runtime.MutableState

// Holds the captured values and forwards them to MainActivityKt.lambda183 when invoked.
class MainActivityKtExternalSyntheticLambda183(
    val firstState: MutableState<*>,
    val secondState: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        return lambda183(firstState, secondState)
    }

    companion object {
        @JvmStatic
        fun create(firstState: MutableState<*>, secondState: MutableState<*>): MainActivityKtExternalSyntheticLambda183 {
            return MainActivityKtExternalSyntheticLambda183(firstState, secondState)
        }
    }
}
