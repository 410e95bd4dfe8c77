/*
 * Calls dismissPrompt with its captured state holder whenever it is invoked. The holder is a val,
 * so it is never replaced after construction.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class DismissVinPrompt(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return dismissPrompt(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): DismissVinPrompt {
            return DismissVinPrompt(state)
        }
    }
}
