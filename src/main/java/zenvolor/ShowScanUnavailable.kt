/*
 * Has the view model report scanning unavailable for the given DTC codes.
 */
package zenvolor

import zenvolor.ui.modules.ModulesViewModel

suspend fun showScanUnavailable(model: ModulesViewModel, dtcCodes: List<String>) {
    model.showScanUnavailable(dtcCodes)
}
