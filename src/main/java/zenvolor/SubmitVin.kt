/*
 * No-argument submit callback that forwards a presenter, a read-only state and a mutable state to
 * submitVin.
 */
package zenvolor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import zenvolor.ui.vin.VinAutofillPresenter

class SubmitVin(
    @JvmField val presenter: VinAutofillPresenter,
    @JvmField val state: State<*>,
    @JvmField val state1: MutableState<*>
) : Function0<Any?> {

    override fun invoke(): Any? {
        // Nothing is checked or cached here, so each invoke calls submitVin again and returns its
        // result as is.
        return submitVin(presenter, state, state1)
    }

    companion object {
        @JvmStatic
        fun create(
            presenter: VinAutofillPresenter,
            state: State<*>,
            state1: MutableState<*>
        ): SubmitVin {
            return SubmitVin(presenter, state, state1)
        }
    }
}
