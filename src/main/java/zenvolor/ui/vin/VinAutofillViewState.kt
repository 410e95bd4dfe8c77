/*
 * Immutable snapshot of autofill progress, decoded patch, cache origin and error text.
 */
package zenvolor.ui.vin

import com.welrivex.dashobd.vin.VehicleProfilePatch

data class VinAutofillViewState(
    val uiState: VinAutofillUiState = VinAutofillUiState.Idle,
    val patch: VehicleProfilePatch? = null,
    val fromCache: Boolean = false,
    val errorText: String? = null,
)
