package zenvolor.ui.settings

import zenvolor.ui.state.FuelType
import zenvolor.ui.state.FuelTypeProvenance
import zenvolor.ui.state.TransmissionType

/**
 * Output of [resolveQuickSetupAutofill] — the next state for each
 * field after merging a fresh VIN decode with user input.
 */
data class QuickSetupAutofillResult(
    val fuelType: FuelType,
    val fuelTypeProvenance: FuelTypeProvenance,
    val transmissionType: TransmissionType,
    val redlineInput: String,
    val redlineFromVin: Boolean
)
