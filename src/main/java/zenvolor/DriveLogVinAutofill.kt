package zenvolor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import zenvolor.ui.drive.DriveLogVehicleInfo
import zenvolor.ui.drive.withAutofillPatch

/**
 * VIN autofill of the drive-log vehicle prompt, through the car settings' autofill (its presenter,
 * repository and lookup consent) following the prompt's VIN: confirm applies the decoded patch to the
 * prompt's vehicle info, discard drops it.
 */
internal class DriveLogVinAutofill(
    val autofill: CarSettingsVinAutofill,
    private val info: MutableState<DriveLogVehicleInfo>,
) {
    fun attempt() = autofill.attempt()

    fun confirm() {
        autofill.viewState.value.patch?.let { info.value = info.value.withAutofillPatch(it) }
        autofill.discard()
    }

    fun discard() = autofill.discard()
}

@Composable
internal fun rememberDriveLogVinAutofill(info: MutableState<DriveLogVehicleInfo>): DriveLogVinAutofill {
    val autofill = rememberCarSettingsVinAutofill(remember { mutableStateOf(info.value.vin) })
    LaunchedEffect(autofill) { snapshotFlow { info.value.vin }.collect(autofill::onVinChange) }
    return remember(autofill) { DriveLogVinAutofill(autofill, info) }
}
