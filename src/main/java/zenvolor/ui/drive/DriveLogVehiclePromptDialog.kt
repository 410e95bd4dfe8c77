/*
 * Shows a dialog that collects vehicle details before a drive log starts, plus a second preview
 * dialog for VIN autofill results. The caller owns the DriveLogVehicleInfo draft. Every field edit
 * builds a copy and sends it up through onVehicleInfoChange, and the dialog shows whatever info it
 * receives next. The only state kept locally is the dropdown open flags and the per-field autofill
 * decisions. The private DriveLogDropdown renders the year, make, fuel type and engine layout
 * pickers, and the helpers at the end supply the year and make option lists.
 */
package zenvolor.ui.drive

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.vehicle.VinDecoder
import com.welrivex.dashobd.vin.VehicleProfileMerger
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.vin.AttemptAutofillButton
import zenvolor.ui.vin.VinAutofillPreviewDialog
import zenvolor.ui.vin.VinAutofillUiState
import zenvolor.ui.vin.VinAutofillViewState

/**
 * Tag placed on the scrollable content column of the prompt, so tests can find the dialog body.
 */
const val DriveLogPromptTag = "drive-log-prompt"

/** Test tags for the VIN and odometer fields. */
const val DriveLogVinFieldTag = "drive-log-vin"
const val DriveLogOdometerFieldTag = "drive-log-odometer"

/**
 * Fields show info as given and keep no text of their own, so an edit appears only after the
 * caller passes the updated info back in. If onVehicleInfoChange drops the update, the field stays
 * unchanged. A null autofillState leaves the autofill button disabled and never opens the preview.
 */
@Composable
fun DriveLogVehiclePromptDialog(
    info: DriveLogVehicleInfo,
    onVehicleInfoChange: (DriveLogVehicleInfo) -> Unit,
    onConfirm: (DriveLogVehicleInfo) -> Unit,
    onDismiss: () -> Unit,
    // Optional VIN autofill state.
    autofillState: VinAutofillViewState? = null,
    onAttemptAutofill: () -> Unit,
    onAutofillConfirm: () -> Unit,
    onAutofillDiscard: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    // Each dropdown has its own open flag, kept across recompositions by remember, so opening one
    // picker does not affect the others and each onSelect closes only its own menu.
    val yearExpanded = remember { mutableStateOf(false) }
    val makeExpanded = remember { mutableStateOf(false) }
    val fuelExpanded = remember { mutableStateOf(false) }
    val engineLayoutExpanded = remember { mutableStateOf(false) }
    // Per-field decisions for the autofill preview, keyed by field name.
    val decisionByField = remember { mutableStateMapOf<String, Boolean>() }

    // The confirm button runs info through withDecodedVin again before onConfirm, so the confirmed
    // draft goes through the same step as each VIN edit even if the VIN was never edited in this
    // dialog. Both the cancel button and an outside tap call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(info.withDecodedVin()) }) {
                Text(tr(zenvolor.ui.i18n.StringKey.DRIVELOG_START_LOG), color = colors.textPrimary)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(zenvolor.ui.i18n.StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted)
            }
        },
        title = { Text("Vehicle details") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState())
                    .testTag(DriveLogPromptTag),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // VIN; decode runs on each change.
                OutlinedTextField(
                    value = info.vin,
                    onValueChange = { v -> onVehicleInfoChange(info.copy(vin = v).withDecodedVin()) },
                    modifier = Modifier.fillMaxWidth().testTag(DriveLogVinFieldTag),
                    label = { Text("VIN") },
                    singleLine = true,
                )
                // vinValid is read from the draft after decoding and picks the hint text; the same
                // flag gates the autofill button below.
                Text(
                    text = if (info.vinValid) {
                        tr(zenvolor.ui.i18n.StringKey.DRIVELOG_VIN_DECODED_HINT)
                    } else {
                        tr(zenvolor.ui.i18n.StringKey.DRIVELOG_VIN_ENTER_HINT)
                    },
                    color = colors.textMuted,
                    style = ZenvoLorTheme.typography.small,
                )
                // Autofill button, enabled for a valid VIN once autofill is ready.
                AttemptAutofillButton(
                    enabled = info.vinValid && autofillState?.uiState == VinAutofillUiState.Ready,
                    loading = autofillState?.uiState == VinAutofillUiState.Loading,
                    onClick = onAttemptAutofill,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Odometer is read-only and hidden until a reading is available.
                val odo = info.odometerKm
                // With no reading, the field is left out entirely rather than shown empty. toInt
                // drops any fraction, so a reading of 12345.9 shows as 12345 km. onValueChange
                // ignores input because the field is read-only.
                if (odo != null) {
                    OutlinedTextField(
                        value = "${odo.toInt()} km",
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth().testTag(DriveLogOdometerFieldTag),
                        readOnly = true,
                        label = { Text("Odometer") },
                        singleLine = true,
                    )
                }
                // Year — dropdown only (no free text).
                val yearOptions = driveLogYearOptions().asReversed()
                // The year options are reversed so the newest year is listed first. With no year
                // set, the field shows an empty value under its label.
                DriveLogDropdown(
                    label = tr(zenvolor.ui.i18n.StringKey.CAR_YEAR_LABEL),
                    value = info.year ?: "",
                    expanded = yearExpanded.value,
                    onExpandedChange = { yearExpanded.value = it },
                    options = yearOptions,
                    onSelect = { y ->
                        onVehicleInfoChange(info.copy(year = y))
                        yearExpanded.value = false
                    },
                )
                // Make — dropdown + "Other" rolls into a free-text field below.
                DriveLogDropdown(
                    label = tr(zenvolor.ui.i18n.StringKey.CAR_MAKE_LABEL),
                    value = info.make ?: "",
                    expanded = makeExpanded.value,
                    onExpandedChange = { makeExpanded.value = it },
                    options = driveLogMakeOptions,
                    onSelect = { m ->
                        val newMake = if (m == "Other") "" else m
                        onVehicleInfoChange(info.copy(make = newMake))
                        makeExpanded.value = false
                    },
                )
                // Free-text make when the value is blank or not in the list.
                val make = info.make
                // Choosing Other stores an empty make, which makes this field appear so the user
                // can type one. A make that is in the list, such as one picked from the dropdown,
                // hides it. Because the check runs on every recomposition, typing text that
                // exactly equals a listed make hides this field and leaves the value shown in the
                // dropdown.
                if (make.isNullOrBlank() || make !in driveLogMakeOptions) {
                    OutlinedTextField(
                        value = make ?: "",
                        onValueChange = { onVehicleInfoChange(info.copy(make = it)) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Make") },
                        singleLine = true,
                    )
                }
                // Model
                OutlinedTextField(
                    value = info.model ?: "",
                    onValueChange = { onVehicleInfoChange(info.copy(model = it)) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Model") }, singleLine = true,
                )
                // Trim
                OutlinedTextField(
                    value = info.trim ?: "",
                    onValueChange = { onVehicleInfoChange(info.copy(trim = it)) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Trim") }, singleLine = true,
                )
                // Fuel type dropdown
                DriveLogDropdown(
                    label = tr(zenvolor.ui.i18n.StringKey.CAR_FUEL_TYPE_LABEL),
                    value = info.fuelType?.label ?: "",
                    expanded = fuelExpanded.value,
                    onExpandedChange = { fuelExpanded.value = it },
                    options = DriveLogFuelType.entries.map { it.label },
                    onSelect = { label ->
                        val t = DriveLogFuelType.entries.first { it.label == label }
                        onVehicleInfoChange(info.copy(fuelType = t))
                        fuelExpanded.value = false
                    },
                )
                // Engine layout dropdown (zenvolor.ui.drive.EngineLayout)
                DriveLogDropdown(
                    label = tr(zenvolor.ui.i18n.StringKey.DRIVELOG_ENGINE_TYPE_LABEL),
                    value = info.engineLayout?.label ?: "",
                    expanded = engineLayoutExpanded.value,
                    onExpandedChange = { engineLayoutExpanded.value = it },
                    options = EngineLayout.entries.map { it.label },
                    onSelect = { label ->
                        val layout = EngineLayout.entries.first { it.label == label }
                        onVehicleInfoChange(info.copy(engineLayout = layout))
                        engineLayoutExpanded.value = false
                    },
                )
                // Engine detail free text.
                OutlinedTextField(
                    value = info.engineDetail ?: "",
                    onValueChange = { onVehicleInfoChange(info.copy(engineDetail = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Engine detail") },
                    singleLine = true,
                )
            }
        },
    )

    // Preview dialog opens once autofill reaches a finished state.
    if (autofillState != null && autofillState.uiState in setOf(
            VinAutofillUiState.Success,
            VinAutofillUiState.PartialSuccess,
            VinAutofillUiState.Failed,
            VinAutofillUiState.Offline,
        )) {
        // No conflicts are passed to the preview, so decisionByField fills only through
        // onResolutionChange calls.
        val conflicts = emptyList<VehicleProfileMerger.Conflict>()
        // The preview shows for Success, PartialSuccess, Failed and Offline; for any other state,
        // including Ready and Loading, it is not composed. Every exit clears decisionByField
        // first, so choices made in one preview do not carry into the next.
        VinAutofillPreviewDialog(
            state = autofillState,
            conflicts = conflicts,
            resolutions = decisionByField,
            onResolutionChange = { field, acceptIncoming -> decisionByField[field] = acceptIncoming },
            onConfirm = {
                decisionByField.clear()
                onAutofillConfirm()
            },
            onEdit = {
                // Apply the patch to the in-memory draft so the UI reflects it immediately.
                val pendingPatch = autofillState.patch
                if (pendingPatch != null) {
                    // onEdit merges the pending patch into the draft through withAutofillPatch and
                    // the usual change callback, then takes the discard callback rather than
                    // onAutofillConfirm. A null patch skips the merge.
                    onVehicleInfoChange(info.withAutofillPatch(pendingPatch))
                }
                decisionByField.clear()
                onAutofillDiscard()
            },
            onDiscard = {
                decisionByField.clear()
                onAutofillDiscard()
            },
        )
    }
}

/**
 * A read-only text field anchored to a menu of string options. The caller owns expanded and
 * decides when to close the menu, which every caller here does in onSelect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DriveLogDropdown(
    label: String,
    value: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    options: List<String>,
    onSelect: (String) -> Unit,
) {
    // The value the box requests is ignored and the current flag is negated instead, so each tap
    // on the anchor flips the menu open or shut.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { onExpandedChange(!expanded) },
    ) {
        // The PrimaryNotEditable anchor combined with readOnly keeps the keyboard away: the field
        // only displays the chosen value, and onValueChange does nothing.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        // Tapping outside the menu closes it through onExpandedChange(false) without calling
        // onSelect, so the shown value stays as it was.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
        ) {
            // Options appear in list order. The fuel and engine layout callers map the chosen
            // label back with first over the same entries the labels came from, so a match is
            // always found; if two entries shared a label, the first would win.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { Text(opt) },
                    onClick = { onSelect(opt) },
                )
            }
        }
    }
}

/** Model years from 1980 (the first year VinDecoder resolves) to next year, oldest first. */
private fun driveLogYearOptions(): List<String> =
    (1980..java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1).map { it.toString() }

/** The makes VinDecoder can name from a WMI; "Other" opens the free-text field. */
private val driveLogMakeOptions = VinDecoder.knownMakes + "Other"
