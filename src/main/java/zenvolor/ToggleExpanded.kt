/*
 * Every invoke calls toggleExpanded with the captured state holder. No flag is kept in this class,
 * so any toggling is left to that function.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class ToggleExpanded(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return toggleExpanded(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): ToggleExpanded {
            return ToggleExpanded(state)
        }
    }
}
