/*
 * Passes a VIN and an optional model year to the presenter's autofill.
 */
package zenvolor

import zenvolor.ui.vin.VinAutofillPresenter

private suspend fun autofillVin(
    presenter: VinAutofillPresenter,
    obdVin: String,
    vehicleModelYear: Int?,
) {
    presenter.attemptAutofill(obdVin, vehicleModelYear)
}
