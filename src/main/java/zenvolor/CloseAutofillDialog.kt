/*
 * Captures a single state holder and on every invoke hands it to closeAutofillDialog, returning
 * that function's result as is.
 */
package zenvolor

import androidx.compose.runtime.MutableState

class CloseAutofillDialog(@JvmField val state: MutableState<*>) : Function0<Any?> {

    override fun invoke(): Any? {
        return closeAutofillDialog(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): CloseAutofillDialog {
            return CloseAutofillDialog(state)
        }
    }
}
