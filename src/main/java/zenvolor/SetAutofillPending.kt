/*
 * Each invoke calls setAutofillPending with the single state holder captured at construction and
 * returns that call's result unchanged.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class SetAutofillPending(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return setAutofillPending(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): SetAutofillPending {
            return SetAutofillPending(state)
        }
    }
}
