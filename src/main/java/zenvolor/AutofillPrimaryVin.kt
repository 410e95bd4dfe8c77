/*
 * Forwards the normalized VIN and nullable expectedYr unchanged to the presenter's
 * attemptAutofill.
 */
package zenvolor

import zenvolor.ui.vin.VinAutofillPresenter

internal suspend fun autofillPrimaryVin(
    presenter: VinAutofillPresenter,
    normalized: String,
    expectedYr: Int?,
) {
    presenter.attemptAutofill(normalized, expectedYr)
}
