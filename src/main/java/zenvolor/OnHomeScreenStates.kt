/*
 * Wraps two Compose states in a zero-argument function object whose call forwards them to
 * onHomeScreenStates, with create as a static factory.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class OnHomeScreenStates(
    @JvmField val firstState: MutableState<*>,
    @JvmField val secondState: MutableState<*>
) : () -> Any? {

    /**
     * Every call passes the same two stored state objects.
     */
    override fun invoke(): Any? {
        return onHomeScreenStates(firstState, secondState)
    }

    companion object {
        @JvmStatic
        fun create(
            firstState: MutableState<*>,
            secondState: MutableState<*>
        ): OnHomeScreenStates =
            OnHomeScreenStates(firstState, secondState)
    }
}
