/*
 * Wraps a presenter in a no-argument callback, and each invoke forwards to cancelVinAutofill and
 * returns its result unchanged.
 */
package zenvolor

import zenvolor.ui.vin.VinAutofillPresenter

class CancelVinAutofill(@JvmField val presenter: VinAutofillPresenter) : Function0<Any?> {

    override fun invoke(): Any? {
        return cancelVinAutofill(presenter)
    }

    companion object {
        @JvmStatic
        fun create(presenter: VinAutofillPresenter): CancelVinAutofill {
            return CancelVinAutofill(presenter)
        }
    }
}
