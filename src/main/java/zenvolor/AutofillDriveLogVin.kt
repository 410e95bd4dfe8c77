/*
 * Passes the normalized VIN and nullable expectedYr straight to the presenter's attemptAutofill.
 */
package zenvolor

import zenvolor.ui.vin.VinAutofillPresenter

internal suspend fun autofillDriveLogVin(
    presenter: VinAutofillPresenter,
    normalized: String,
    expectedYr: Int?,
) {
    presenter.attemptAutofill(normalized, expectedYr)
}
