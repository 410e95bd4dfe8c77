package zenvolor

import zenvolor.ui.vin.VinAutofillPresenter

/**
 * Cancel callback holding only the presenter. Each invoke forwards once to cancelVinAutofill.
 */
class MainActivityKtExternalSyntheticLambda289(@JvmField val presenter: VinAutofillPresenter) : Function0<Any?> {

    override fun invoke(): Any? {
        return cancelVinAutofill(presenter)
    }

    companion object {
        @JvmStatic
        fun create(presenter: VinAutofillPresenter): MainActivityKtExternalSyntheticLambda289 {
            return MainActivityKtExternalSyntheticLambda289(presenter)
        }
    }
}
