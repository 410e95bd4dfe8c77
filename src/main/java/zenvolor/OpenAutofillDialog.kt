/*
 * No-argument callback that passes its one captured state holder to openAutofillDialog on each
 * invoke and returns that result.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class OpenAutofillDialog(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return openAutofillDialog(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): OpenAutofillDialog {
            return OpenAutofillDialog(state)
        }
    }
}
