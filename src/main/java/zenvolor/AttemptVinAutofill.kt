/*
 * Hands the normalized value and nullable model year to the presenter's suspending autofill
 * attempt.
 */
package zenvolor

import zenvolor.ui.vin.VinAutofillPresenter

internal suspend fun attemptVinAutofill(
    vinAutofillPresenter: VinAutofillPresenter,
    normalized: String,
    modelYear: Int?,
) {
    vinAutofillPresenter.attemptAutofill(normalized, modelYear)
}
