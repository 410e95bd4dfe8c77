/*
 * No-argument callback that passes its one captured state holder to clearAutofillError on every
 * invoke and returns the result.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class ClearAutofillError(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return clearAutofillError(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): ClearAutofillError {
            return ClearAutofillError(state)
        }
    }
}
